package com.galvofen.wsf.support.stax;

/**
 * Handles the elements of one name that an XMLStreamParser hands on.
 */
public interface ElementHandler {

    /**
     * Returns true when the handler accepts the element; the parser then stops handing it
     * elements.
     */
    boolean onElement(MessageElement element) throws Exception;
}
