/*
 * Keeps an element as an in-memory tree read from a StAX reader and writes it back to a writer.
 * read records the start tag's name, namespace declarations and attributes. It then recurses into
 * child elements and appends text events in order, so mixed content keeps its sequence in
 * _content. write replays that sequence, while getText and getChildElementIterator filter _content
 * by type.
 */
package com.galvofen.fabric.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An element held in memory with its namespace declarations, attributes, and its text and child
 * elements in document order.
 */
public class XmlElement {

    private QName _name;
    /**
     * Maps prefix to URI, but only for declarations on this element's own start tag; inherited
     * bindings are not recorded. The insertion order lets write emit them as they were read.
     */
    private final LinkedHashMap _namespaces = new LinkedHashMap();
    /**
     * Maps attribute QName to value, in read order.
     */
    private final LinkedHashMap _attributes = new LinkedHashMap();
    /** Strings and XmlElements. */
    private final ArrayList _content = new ArrayList();

    /**
     * Package-private: elements are made through XmlDocumentFactory.createElement or parseElement.
     */
    XmlElement() {}

    public QName getName() {
        return _name;
    }

    /**
     * The element's own text, without that of its children.
     */
    public String getText() {
        // Only direct strings count: for <a>x<b>y</b>z</a> the result is "xz".
        final StringBuffer text = new StringBuffer();
        final Iterator iter = _content.iterator();
        while (iter.hasNext()) {
            final Object item = iter.next();
            if (item instanceof String) {
                text.append(item);
            }
        }
        return text.toString();
    }

    public Iterator getChildElementIterator() {
        // The iterator runs over a fresh list of the child elements, so removing through it leaves
        // this element's content unchanged.
        final ArrayList children = new ArrayList();
        final Iterator iter = _content.iterator();
        while (iter.hasNext()) {
            final Object item = iter.next();
            if (item instanceof XmlElement) {
                children.add(item);
            }
        }
        return children.iterator();
    }

    /**
     * The reader must sit on this element's start tag; it is left on the matching end tag.
     */
    void read(XMLStreamReader reader) throws XMLStreamException {
        // The reader must be on START_ELEMENT, otherwise StAX getName throws
        // IllegalStateException.
        _name = reader.getName();
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            _namespaces.put(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            _attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
        }

        // Comments, processing instructions and other events fall through and are dropped.
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                final XmlElement child = new XmlElement();
                // The child returns while sitting on its own end tag, so the next call to next()
                // here continues after the child.
                child.read(reader);
                _content.add(child);
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE) {
                // CDATA is stored as a plain string and is later written back as escaped
                // characters, not as a CDATA section.
                _content.add(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // Children consume their own end tags, so this one is ours.
                break;
            }
        }
    }

    public void write(XMLStreamWriter writer) throws XMLStreamException {
        // A prefix with no recorded declaration here is declared by a repairing writer, such as
        // those from XmlDocumentFactory.
        writer.writeStartElement(_name.getPrefix(), _name.getLocalPart(), _name.getNamespaceURI());

        Iterator iter = _namespaces.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry namespace = (Map.Entry) iter.next();
            // Namespace declarations and attributes must follow writeStartElement before any
            // content, which is why they come first.
            writer.writeNamespace((String) namespace.getKey(), (String) namespace.getValue());
        }
        iter = _attributes.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry attribute = (Map.Entry) iter.next();
            final QName name = (QName) attribute.getKey();
            writer.writeAttribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(),
                (String) attribute.getValue());
        }
        iter = _content.iterator();
        while (iter.hasNext()) {
            final Object item = iter.next();
            if (item instanceof XmlElement) {
                ((XmlElement) item).write(writer);
            } else {
                writer.writeCharacters((String) item);
            }
        }

        writer.writeEndElement();
    }
}
