/*
 * Creates the SOAP 1.1 envelope, body, header and fault objects around one shared
 * XmlDocumentFactory. It also moves whole envelopes between byte streams and those objects, using
 * StAX readers and writers from that factory. The no-argument constructor leaves the document
 * factory null, so setXmlDocumentFactory must be called before any create, parse or write method.
 */
package com.galvofen.fabric.xml.soap11;

import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;
import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class SOAPElementFactory implements SOAPConstants {
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    
    private XmlDocumentFactory _factory;

    public SOAPElementFactory() {}

    public SOAPElementFactory(XmlDocumentFactory factory) {
        _factory = factory;
    }

    public SOAPEnvelope createEnvelope() {
        return new SOAPEnvelope(_factory);
    }

    public SOAPBody createBody() {
        return new SOAPBody(_factory);
    }

    public SOAPHeader createHeader() {
        return new SOAPHeader(_factory);
    }

    public SOAPFault createFault() {
        return new SOAPFault(_factory);
    }
    
    public SOAPEnvelope parseEnvelope(final InputStream in) throws XMLStreamException, XmlException {
        // Events before the first Envelope start tag are skipped, so a prolog or wrapping elements
        // are passed over; if input ends first, an XmlException is thrown.
        final XMLStreamReader r = _factory.getInputFactory().createXMLStreamReader(in);

        try {
            while (r.hasNext()) {
                final int event = r.next();
                if (event == XMLStreamConstants.START_ELEMENT && ENVELOPE_NAME.equals(r.getName())) {
                    final SOAPEnvelope env = createEnvelope();
                    env.read(r);
                    return env;
                }
            }

            String msg = TLNS.getMLMessage("xml.soap.soap-envelope-not-in-stream").toString();
            throw new XmlException(msg);
        } finally {
            // Closing the StAX reader does not close the given input stream, which stays with the
            // caller.
            r.close();
        }
    }

    public void writeEnvelope(final SOAPEnvelope env, final OutputStream out) throws XMLStreamException, XmlException {
        final XMLStreamWriter w = _factory.getOutputFactory().createXMLStreamWriter(out);
        // No start-document call is made, so the output carries no XML declaration, and closing
        // the writer leaves the output stream open.
        env.write(w);
        w.close();
    }

    public void setXmlDocumentFactory(final XmlDocumentFactory factory) {
        _factory = factory;
    }
}
