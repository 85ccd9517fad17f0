package com.ibm.ws.fabric.support.g11n;

import java.util.ResourceBundle;

/**
 * Gives the messages of one resource bundle by key.
 */
public class Translations {

    private final ResourceBundle _bundle;

    public Translations(String bundleName) {
        // The bundle is looked up for the default locale; a missing bundle throws here.
        _bundle = ResourceBundle.getBundle(bundleName);
    }

    public MLMessage getMLMessage(String key) {
        return new MLMessage(_bundle, key);
    }
}
