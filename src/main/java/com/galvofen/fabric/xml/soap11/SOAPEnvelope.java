/*
 * Models a SOAP 1.1 Envelope with an optional header and a required body. Reading walks a StAX
 * stream from the Envelope start tag and hands each Header or Body start tag to the matching
 * constructor, which parses that part in place. validate then rejects an envelope without a body.
 * Writing also validates first, then emits the header when present, then the body.
 */
package com.galvofen.fabric.xml.soap11;

import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;
import com.galvofen.fabric.xml.AbstractXmlSerializable;
import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SOAPEnvelope extends AbstractXmlSerializable implements SOAPElement, SOAPConstants {
    
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    
    private SOAPHeader _header;
    private SOAPBody _body;

    SOAPEnvelope(XmlDocumentFactory factory) {
        super(factory);
    }

    public SOAPHeader getHeader() {
        return _header;
    }

    public void setHeader(SOAPHeader header) {
        _header = header;
    }

    public SOAPBody getBody() {
        return _body;
    }

    public void setBody(SOAPBody body) {
        _body = body;
    }

    /**
     * Called at the end of read and at the start of write, so neither a parsed nor a written
     * envelope can lack a body.
     */
    void validate() throws XmlException {
        if (_body == null) {
            String msg = TLNS.getMLMessage("xml.soap.non-null-soap-body").toString();
            throw new XmlException(msg);
        }
    }
    
    @Override
    public void read(final XMLStreamReader r) throws XmlException, XMLStreamException {
        QName name = r.getName();
        if  (!ENVELOPE_NAME.equals(name)) {
            String msg = TLNS.getMLMessage("xml.soap.element-name-not-soapenv-envelope").toString();
            throw new XmlException(msg);
        }

        while (r.hasNext()) {
            final int event = r.next();

            if (event == XMLStreamConstants.START_ELEMENT) {
                name = r.getName();
                // If a part appears more than once, the later one replaces the earlier one; start
                // tags with other names are skipped.
                if (HEADER_NAME.equals(name)) {
                    _header = new SOAPHeader(getXmlDocumentFactory(), r);
                } else if (BODY_NAME.equals(name)) {
                    _body = new SOAPBody(getXmlDocumentFactory(), r);
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (ENVELOPE_NAME.equals(r.getName())) {
                    // We've reached the closing envelope element
                    break;
                }
            }
        }

        validate();
    }

    @Override
    public void write(final XMLStreamWriter w) throws XmlException, XMLStreamException {
        validate();

        w.writeStartElement("SOAP-ENV", "Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
        // The envelope declares the SOAP-ENV prefix once here; Header, Body and Fault write that
        // prefix without declaring it.
        w.writeNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");

        if (_header != null) {
            _header.write(w);
        }

        _body.write(w);
        w.writeEndElement();
    }
}
