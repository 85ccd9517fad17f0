package com.galvofen.fabric.xml.soap11;

/**
 * Marks the parts of a SOAP 1.1 envelope.
 */
public interface SOAPElement {
}
