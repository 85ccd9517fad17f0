/*
 * Static holder for the XML support message bundle, loaded once when the class initializes, plus a
 * pass-through to Commons Logging. If the bundle is missing, ResourceBundle.getBundle throws
 * during class initialization.
 */
package com.ibm.ws.fabric.xml.g11n;

import com.ibm.ws.fabric.support.g11n.Translations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The messages and logs of the XML support classes.
 */
public final class SupportXMLGlobalization {

    private static final Translations TRANSLATIONS =
        new Translations("com.ibm.ws.fabric.xml.g11n.messages");

    /**
     * Only the static members are used; no instances are made.
     */
    private SupportXMLGlobalization() {}

    public static Translations getTranslations() {
        return TRANSLATIONS;
    }

    public static Log getLog(Class clazz) {
        return LogFactory.getLog(clazz);
    }
}
