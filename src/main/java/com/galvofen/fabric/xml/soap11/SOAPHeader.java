/*
 * Holds the entries of a SOAP 1.1 Header as an ordered list of generic XML elements, added by the
 * caller or parsed from a StAX stream, and writes them back in the same order inside a Header
 * element.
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

public class SOAPHeader extends AbstractXmlSerializable implements SOAPElement, SOAPConstants {

    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    private final ArrayList _headerElements = new ArrayList();

    SOAPHeader(XmlDocumentFactory factory) {
        super(factory);
    }

    /**
     * Parses at once, so the reader must sit on the Header start tag; SOAPEnvelope.read creates
     * headers this way when it meets one.
     */
    SOAPHeader(XmlDocumentFactory factory, XMLStreamReader reader) throws XmlException, XMLStreamException {
        super(factory);
        
        read(reader);
    }

    public void addHeaderElement(XmlElement element) {
        _headerElements.add(element);
    }

    public Iterator getHeaderElementIterator() {
        return _headerElements.iterator();
    }

    @Override
    public void read(XMLStreamReader reader) throws XmlException, XMLStreamException {
        QName name = reader.getName();
        // Checked before any event is consumed, so a wrong start tag throws with the reader
        // unmoved.
        if (!HEADER_NAME.equals(name)) {
            String msg = TLNS.getMLMessage("xml.soap.element-name-not-soapenv-header").toString();
            throw new XmlException(msg);
        }

        // Entries are added after any already held; reading stops at the closing Header tag or
        // when input runs out.
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                final XmlElement headerElement = getXmlDocumentFactory().parseElement(reader);
                addHeaderElement(headerElement);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (HEADER_NAME.equals(reader.getName())) {
                    // We've reached the closing Header element
                    break;
                }
            }
        }
    }

    @Override
    public void write(XMLStreamWriter writer) throws XmlException, XMLStreamException {
        // The SOAP-ENV prefix is not declared here and relies on an enclosing declaration, such as
        // the one SOAPEnvelope.write emits.
        writer.writeStartElement("SOAP-ENV", "Header", "http://schemas.xmlsoap.org/soap/envelope/");

        final Iterator iter = _headerElements.iterator();
        while(iter.hasNext()) {
            XmlElement headerElement = (XmlElement) iter.next();
            headerElement.write(writer);
        }

        writer.writeEndElement();
    }

}
