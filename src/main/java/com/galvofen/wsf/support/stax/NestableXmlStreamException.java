package com.galvofen.wsf.support.stax;

import javax.xml.stream.XMLStreamException;

/**
 * An XMLStreamException that keeps the exception that caused it.
 */
public class NestableXmlStreamException extends XMLStreamException {

    /**
     * The cause is kept for getCause, e.g. a handler's own exception.
     */
    public NestableXmlStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
