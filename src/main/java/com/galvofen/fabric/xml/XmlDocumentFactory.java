package com.galvofen.fabric.xml;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds the StAX factories that the model reads and writes with, and makes XmlElements.
 */
public class XmlDocumentFactory {

    /**
     * Every reader and writer made through this object shares these two factories, so the
     * repairing setting applies to all writers.
     */
    private final XMLInputFactory _inputFactory = XMLInputFactory.newInstance();
    private final XMLOutputFactory _outputFactory = XMLOutputFactory.newInstance();

    public XmlDocumentFactory() {
        // SOAP elements are written without declaring their prefix, and elements parsed out of a
        // body may use a prefix declared on an ancestor: the writer declares what is missing.
        _outputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    }

    public XMLInputFactory getInputFactory() {
        return _inputFactory;
    }

    public XMLOutputFactory getOutputFactory() {
        return _outputFactory;
    }

    /**
     * The reader must sit on a start tag; it is left on the matching end tag.
     */
    public XmlElement parseElement(XMLStreamReader reader) throws XMLStreamException {
        final XmlElement element = createElement();
        element.read(reader);
        return element;
    }

    /**
     * The element is empty until read fills it from a stream.
     */
    public XmlElement createElement() {
        return new XmlElement();
    }
}
