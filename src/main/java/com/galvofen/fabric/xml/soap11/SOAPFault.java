/*
 * Holds a SOAP 1.1 fault: a qualified fault code, an optional fault string and actor, and a list
 * of detail elements. It can be filled from an already built XmlElement, as SOAPBody.getFault
 * does, or straight from a StAX stream. Both paths map the faultcode, faultstring, faultactor and
 * detail children onto the same fields. Writing checks that a fault code is set, then emits code,
 * string, actor and a detail wrapper in that fixed order, leaving out parts that are null or
 * empty.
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

public class SOAPFault extends AbstractXmlSerializable implements SOAPElement, SOAPConstants {

    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    
    /**
     * Must be set before write; read leaves it null when no faultcode child is present, and write
     * then throws.
     */
    private QName _faultCode;
    private String _faultString;
    private String _faultActor;
    /**
     * Detail entries are only ever appended, never cleared, so reading into the same object twice
     * keeps both sets.
     */
    private ArrayList _details = new ArrayList();

    SOAPFault(XmlDocumentFactory factory) {
        super(factory);
    }

    public QName getFaultCode() {
        return _faultCode;
    }

    public void setFaultCode(QName faultCode) {
        _faultCode = faultCode;
    }

    public String getFaultString() {
        return _faultString;
    }

    public void setFaultString(String faultString) {
        _faultString = faultString;
    }

    public String getFaultActor() {
        return _faultActor;
    }

    public void setFaultActor(String faultActor) {
        _faultActor = faultActor;
    }

    public void addFaultDetail(XmlElement detailElement) {
        _details.add(detailElement);
    }

    public Iterator getFaultDetailIterator() {
        return _details.iterator();
    }

    @Override
    public void read(XmlElement element) throws XmlException {
        QName name = element.getName();
        if  (!FAULT_NAME.equals(name)) {
            String msg = TLNS.getMLMessage("xml.soap.element-name-not-soapenv-fault").toString();
            throw new XmlException(msg);
        }

        // Read the children from the node
        final Iterator iter = element.getChildElementIterator();
        while (iter.hasNext()) {
            XmlElement childElement = (XmlElement) iter.next();
            name = childElement.getName();
            if (FAULT_CODE_NAME.equals(name)) {
                String code = childElement.getText();
                // Resolved without any prefix lookup, so the result keeps the prefix but has an
                // empty namespace.
                _faultCode = parseQName(childElement, code);
            } else if (FAULT_STRING_NAME.equals(name)) {
                _faultString = childElement.getText();
            } else if (FAULT_ACTOR_NAME.equals(name)) {
                _faultActor = childElement.getText();
            } else if (FAULT_DETAIL_NAME.equals(name)) {
                readDetails(childElement);
            }            
        }
    }

    @Override
    public void read(XMLStreamReader reader) throws XmlException, XMLStreamException {
        QName name = reader.getName();
        if  (!FAULT_NAME.equals(name)) {
            String msg = TLNS.getMLMessage("xml.soap.element-name-not-soapenv-fault").toString();
            throw new XmlException(msg);
        }

        while (reader.hasNext()) {
            final int event = reader.next();

            if (event == XMLStreamConstants.START_ELEMENT) {
                name = reader.getName();
                if (FAULT_CODE_NAME.equals(name)) {
                    // getElementText reads the text and leaves the reader on this child's end tag,
                    // so the loop resumes after it; it throws if the child holds nested elements.
                    String code = reader.getElementText();
                    _faultCode = parseQName(reader, code);
                } else if (FAULT_STRING_NAME.equals(name)) {
                    _faultString = reader.getElementText();
                } else if (FAULT_ACTOR_NAME.equals(name)) {
                    _faultActor = reader.getElementText();
                } else if (FAULT_DETAIL_NAME.equals(name)) {
                    readDetails(reader);
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // Only the closing Fault tag stops the loop; end tags of faultcode and the other
                // children fall through.
                if (FAULT_NAME.equals(reader.getName())) {
                    // We've reached the closing Fault element
                    break;
                }
            }

        }
    }

    @Override
    public void write(XMLStreamWriter writer) throws XmlException, XMLStreamException {
        // Checked before the start tag is written, so nothing is output for a fault without a
        // code.
        validate();

        writer.writeStartElement("SOAP-ENV", "Fault", "http://schemas.xmlsoap.org/soap/envelope/");

        // faultcode
        writer.writeStartElement("SOAP-ENV", "faultcode", "http://schemas.xmlsoap.org/soap/envelope/");
        // Written as prefix:local, or local alone when there is no prefix, with no namespace
        // declaration; the prefix must already be bound in the output, otherwise readers cannot
        // resolve it.
        String prefix = _faultCode.getPrefix();
        writer.writeCharacters(prefix.length() == 0 ? _faultCode.getLocalPart()
            : prefix + ":" + _faultCode.getLocalPart());
        writer.writeEndElement();

        // faultstring
        if (_faultString != null) {
            writer.writeStartElement("SOAP-ENV", "faultstring", "http://schemas.xmlsoap.org/soap/envelope/");
            writer.writeCharacters(_faultString);
            writer.writeEndElement();
        }

        // faultactor
        if (_faultActor != null) {
            writer.writeStartElement("SOAP-ENV", "faultactor", "http://schemas.xmlsoap.org/soap/envelope/");
            writer.writeCharacters(_faultActor);
            writer.writeEndElement();
        }

        // details
        if (!_details.isEmpty()) {
            writer.writeStartElement("SOAP-ENV", "detail", "http://schemas.xmlsoap.org/soap/envelope/");

            Iterator iter = _details.iterator();
            while (iter.hasNext()) {
                XmlElement element = (XmlElement) iter.next();
                element.write(writer);
            }

            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    /**
     * Only the fault code is required; string, actor and details may be absent.
     */
    void validate() throws XmlException {
        if (_faultCode == null) {
            String msg = TLNS.getMLMessage("xml.soap.unspecified-fault-code").toString();
            throw new XmlException(msg);
        }
    }

    /**
     * Splits at the first colon only: "env:Server" gives prefix "env" and local "Server", while
     * "a:b:c" gives prefix "a" and local "b:c". A code without a colon becomes a QName with empty
     * namespace and prefix.
     */
    private QName parseQName(XMLStreamReader reader, String code) {
        int idx = code.indexOf(":");
        if (idx == -1) {
            return new QName(code);
        }

        String prefix = code.substring(0, idx);
        String localName = code.substring(idx + 1);
        // The prefix is looked up in the scope where the reader stands after getElementText; if it
        // is unbound, the QName keeps the prefix with an empty namespace.
        String namespace = reader.getNamespaceURI(prefix);
        if (namespace != null) {
            return new QName(namespace, localName, prefix);
        }

        return new QName(null, localName, prefix);
    }

    private QName parseQName(XmlElement element, String code) {
        int idx = code.indexOf(":");
        if (idx == -1) {
            return new QName(code);
        }

        String prefix = code.substring(0, idx);
        String localName = code.substring(idx + 1);
        return new QName(null, localName, prefix);
    }

    /**
     * Consumes events up to the closing detail tag, turning each start tag met into one detail
     * entry.
     */
    private void readDetails(XMLStreamReader reader) throws XmlException, XMLStreamException {
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                final XmlElement detailElement = getXmlDocumentFactory().parseElement(reader);
                addFaultDetail(detailElement);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (FAULT_DETAIL_NAME.equals(reader.getName())) {
                    // We've reached the closing Detail element
                    break;
                }
            }

        }
    }

    /**
     * Takes the child elements of the detail element as entries, holding the same objects rather
     * than copies.
     */
    private void readDetails(XmlElement detailElement) {
        final Iterator iter = detailElement.getChildElementIterator();
        while (iter.hasNext()) {
            XmlElement detail = (XmlElement) iter.next();
            addFaultDetail(detail);
        }
    }
}
