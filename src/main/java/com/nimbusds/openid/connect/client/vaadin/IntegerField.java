package com.nimbusds.openid.connect.client.vaadin;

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

        new IntegerField().extend(tf);
    }
}
