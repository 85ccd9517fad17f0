package com.galvofen.fabric.xml;

/**
 * Raised when XML does not have the shape the model expects, or cannot be turned into it.
 */
public class XmlException extends Exception {

    /**
     * Holds a message only, with no cause.
     */
    public XmlException(String message) {
        super(message);
    }
}
