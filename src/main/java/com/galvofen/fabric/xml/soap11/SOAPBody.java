/*
 * Holds the entries of a SOAP 1.1 Body as an ordered list of generic XML elements, filled by the
 * caller or read from a stream reader placed on the Body start tag, and written back inside a Body
 * element. A body counts as a fault when its first entry has the Fault name. getFault rebuilds a
 * SOAPFault from that entry on each call, and setFault replaces every entry with one serialized
 * fault.
 */
package com.galvofen.fabric.xml.soap11;

import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;
import com.galvofen.fabric.xml.AbstractXmlSerializable;
import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlElement;
import com.galvofen.fabric.xml.XmlException;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class SOAPBody extends AbstractXmlSerializable implements SOAPElement, SOAPConstants {
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    private final ArrayList _bodyElements = new ArrayList();

    SOAPBody(XmlDocumentFactory factory) {
        super(factory);
    }

    /**
     * Parses at once, so the reader must sit on the Body start tag; SOAPEnvelope.read builds
     * bodies this way as it walks the envelope.
     */
    SOAPBody(XmlDocumentFactory factory, XMLStreamReader reader) throws XmlException, XMLStreamException {
        super(factory);
        
        read(reader);
    }

    public void addBodyElement(XmlElement element) {
        _bodyElements.add(element);
    }

    public Iterator getBodyElementIterator() {
        return _bodyElements.iterator();
    }

    public void removeAllBodyElements() {
        _bodyElements.clear();
    }

    public XmlElement getFirstBodyElement() {
        if (_bodyElements.isEmpty()) {
            return null;
        }
        return (XmlElement) _bodyElements.get(0);
    }

    public boolean isFault() {
        final XmlElement faultElement = getFirstBodyElement();
        return (faultElement != null && FAULT_NAME.equals(faultElement.getName()));
    }

    /**
     * Returns a new object on each call; changing its code, string or actor leaves the body as it
     * is until the fault is passed to setFault.
     */
    public SOAPFault getFault() throws XmlException {
        if (!isFault()) {
            return null;
        }

        final SOAPFault fault = new SOAPFault(getXmlDocumentFactory());
        fault.read(getFirstBodyElement());
        return fault;
    }

    public void setFault(SOAPFault fault) throws XmlException {
        final XmlElement faultElement = getXmlDocumentFactory().createElement();
        fault.write(faultElement);

        // The fault is serialized before the list is cleared, so if writing it throws, the body
        // keeps its previous entries.
        removeAllBodyElements();
        addBodyElement(faultElement);
    }

    @Override
    public void read(XMLStreamReader reader) throws XmlException, XMLStreamException {
        QName name = reader.getName();
        if (!BODY_NAME.equals(name)) {
            String msg = TLNS.getMLMessage("xml.soap.element-name-not-soapenv-body").toString();
            throw new XmlException(msg);
        }

        // Entries are appended after any already held, and the loop stops only at a closing Body
        // tag or at the end of input.
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                final XmlElement bodyElement = getXmlDocumentFactory().parseElement(reader);
                addBodyElement(bodyElement);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (BODY_NAME.equals(reader.getName())) {
                    // We've reached the closing Body element
                    break;
                }
            }
        }
    }

    @Override
    public void write(XMLStreamWriter writer) throws XmlException, XMLStreamException {
        // No namespace declaration is written here; inside SOAPEnvelope.write the prefix is bound
        // by the envelope's declaration.
        writer.writeStartElement("SOAP-ENV", "Body", "http://schemas.xmlsoap.org/soap/envelope/");

        final Iterator iter = _bodyElements.iterator();
        while(iter.hasNext()) {
            XmlElement bodyElement = (XmlElement) iter.next();
            bodyElement.write(writer);
        }

        writer.writeEndElement();
    }
}
