package com.nimbusds.openid.connect.client.vaadin;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.server.AppShellSettings;
import com.vaadin.flow.theme.Theme;

/**
 * Initialises the app shell, sets main CSS theme, application icon.
 */
@Theme("mytheme")
public final class Application implements AppShellConfigurator {


	@Override
	public void configurePage(final AppShellSettings settings) {

		// Declares favicon.icon under the "icon" relation with a 16x16 size hint.
		settings.addFavIcon("icon", "favicon.icon", "16x16");
	}
}
