package com.nimbusds.openid.connect.client.vaadin;

import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.AbstractExtension;
import com.vaadin.ui.TextField;

/**
 * Vaadin server components are Serializable, so the missing serialVersionUID warning is silenced.
 */
@SuppressWarnings("serial")
public class IntegerField extends AbstractExtension {

    /**
     * Attaches a new instance to the given field; each call adds another extension.
     */
    public static void extend(TextField tf) {

        // The cast makes the inherited extend apply, not this static method again.
        new IntegerField().extend((AbstractClientConnector) tf);
    }
}
