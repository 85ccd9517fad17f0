/*
 * Base for model objects whose subclasses supply StAX read and write; the XmlElement forms of read
 * and write convert through an in-memory byte buffer. read(XmlElement) writes the element out and
 * gives the subclass reader a reader sitting on the root start tag. write(XmlElement) writes the
 * subclass's output and has the element read it. Both wrap XMLStreamException in an XmlException
 * whose message comes from the XML support bundle.
 */
package com.galvofen.fabric.xml;

import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A model object that reads and writes itself over StAX, and through an XmlElement by way of the
 * same stream methods.
 */
public abstract class AbstractXmlSerializable {
    /**
     * One bundle is shared by all instances for the error text below.
     */
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();

    private final XmlDocumentFactory _factory;

    protected AbstractXmlSerializable(XmlDocumentFactory factory) {
        _factory = factory;
    }

    protected XmlDocumentFactory getXmlDocumentFactory() {
        return _factory;
    }

    public abstract void read(XMLStreamReader reader) throws XmlException, XMLStreamException;

    public abstract void write(XMLStreamWriter writer) throws XmlException, XMLStreamException;

    public void read(XmlElement element) throws XmlException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final XMLStreamWriter writer = _factory.getOutputFactory().createXMLStreamWriter(out);
            element.write(writer);
            // Closing flushes the writer; without it the buffer could miss the end of the element.
            writer.close();
            // The subclass read gets a reader already on the root start tag, via toReader.
            read(toReader(out));
        } catch (XMLStreamException e) {
            throw toXmlException(e);
        }
    }

    /**
     * Fills an element made by XmlDocumentFactory.createElement with what write(XMLStreamWriter)
     * gives.
     */
    public void write(XmlElement element) throws XmlException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final XMLStreamWriter writer = _factory.getOutputFactory().createXMLStreamWriter(out);
            write(writer);
            writer.close();
            element.read(toReader(out));
        } catch (XMLStreamException e) {
            throw toXmlException(e);
        }
    }

    /**
     * A reader over what was written, sitting on its root start tag.
     */
    private XMLStreamReader toReader(ByteArrayOutputStream out) throws XMLStreamException {
        final XMLStreamReader reader = _factory.getInputFactory().createXMLStreamReader(
            new ByteArrayInputStream(out.toByteArray()));
        // nextTag steps past the start of the document to the root start tag, which both
        // XmlElement.read and the subclass readers expect; it throws if the buffer holds no
        // element.
        reader.nextTag();
        return reader;
    }

    private XmlException toXmlException(XMLStreamException e) {
        // The original exception's message fills argument {0} of the bundle text; only its message
        // is kept, not the exception as a cause.
        final MLMessage mlMsg = TLNS.getMLMessage("xml.element-stream-error");
        mlMsg.addArgument(e.getMessage());
        return new XmlException(mlMsg.toString());
    }
}
