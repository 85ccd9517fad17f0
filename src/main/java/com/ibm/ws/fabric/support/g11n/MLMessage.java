package com.ibm.ws.fabric.support.g11n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * A message of a bundle; toString gives its text with the arguments put in the places {0}, {1}, ...
 * in the order they were added.
 */
public class MLMessage {

    private final ResourceBundle _bundle;
    private final String _key;
    private final ArrayList _arguments = new ArrayList();

    MLMessage(ResourceBundle bundle, String key) {
        _bundle = bundle;
        _key = key;
    }

    public void addArgument(Object argument) {
        _arguments.add(argument);
    }

    public String toString() {
        // MessageFormat treats single quotes in the bundle text as quoting. A key missing from the
        // bundle makes getString throw MissingResourceException.
        return MessageFormat.format(_bundle.getString(_key), _arguments.toArray());
    }
}
