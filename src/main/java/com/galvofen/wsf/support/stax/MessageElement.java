/*
 * Copies one element and its subtree out of a live stream into a UTF-8 byte buffer, so a handler
 * can reread it later with fresh readers. Instances are made by MessageElementFactory and belong
 * to an ObjectPool. read fills the buffer, getXMLStreamReader rereads it any number of times, and
 * recycle empties it and returns the object to its pool. read never clears the buffer, so it
 * expects an empty one, as after construction or recycle.
 */
package com.galvofen.wsf.support.stax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.pool.ObjectPool;

/**
 * A pooled copy of one element of a stream, with its whole subtree, held as a document of its own.
 */
public class MessageElement {

    private final ObjectPool _pool;
    private final XMLInputFactory _inputFactory;
    private final XMLOutputFactory _outputFactory;
    /**
     * Only appended to by read and emptied only by recycle.
     */
    private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    /**
     * Null from recycle until the next read.
     */
    private QName _name;

    MessageElement(ObjectPool pool, XMLInputFactory inputFactory, XMLOutputFactory outputFactory) {
        _pool = pool;
        _inputFactory = inputFactory;
        _outputFactory = outputFactory;
    }

    public QName getName() {
        return _name;
    }

    /**
     * A new reader over the copy.
     */
    public XMLStreamReader getXMLStreamReader() throws XMLStreamException {
        // Each call gives an independent reader that starts before the root, so callers step to it
        // with nextTag, as the tests do; the encoding matches the one read writes.
        return _inputFactory.createXMLStreamReader(new ByteArrayInputStream(_buffer.toByteArray()), "UTF-8");
    }

    /**
     * The reader must sit on a start tag; it is left on the matching end tag.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        // The loop begins on the current event, the start tag itself, rather than advancing first
        // as XmlElement.read does.
        _name = reader.getName();
        final XMLStreamWriter writer = _outputFactory.createXMLStreamWriter(_buffer, "UTF-8");
        // Counts open elements of the copy: for <a><b/></a> it goes 1, 2, 1, 0 and stops on a's
        // end tag.
        int depth = 0;
        while (true) {
            final int event = reader.getEventType();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                writeStartElement(reader, writer);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
                writer.writeEndElement();
                if (depth == 0) {
                    // The break comes before reader.next(), so the reader is left on the copied
                    // element's end tag.
                    break;
                }
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE) {
                // Comments and processing instructions are not copied.
                writer.writeCharacters(reader.getText());
            }
            reader.next();
        }
        // Closing flushes the writer so the buffer holds the whole copy.
        writer.close();
    }

    /**
     * Clears the copy and returns the element to its pool.
     */
    public void recycle() throws Exception {
        // The buffer and name are cleared before the object goes back, so the next borrower starts
        // empty.
        _buffer.reset();
        _name = null;
        _pool.returnObject(this);
    }

    private static void writeStartElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException {
        final QName name = reader.getName();
        // Prefixes bound on ancestors outside the copy are declared where the copy first uses
        // them; the writer's context still shows the parent's scope here.
        final HashMap missing = new HashMap();
        addMissing(missing, writer, name);
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            addMissing(missing, writer, reader.getAttributeName(i));
        }
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            final String prefix = reader.getNamespacePrefix(i);
            // The reader reports the default namespace with a null prefix; it is stored under ""
            // so it is written as a default declaration.
            missing.put(prefix == null ? "" : prefix, reader.getNamespaceURI(i));
        }

        writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
        final Iterator iter = missing.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry namespace = (Map.Entry) iter.next();
            writer.writeNamespace((String) namespace.getKey(), (String) namespace.getValue());
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            final QName attribute = reader.getAttributeName(i);
            writer.writeAttribute(attribute.getPrefix(), attribute.getNamespaceURI(), attribute.getLocalPart(),
                reader.getAttributeValue(i));
        }
    }

    private static void addMissing(HashMap missing, XMLStreamWriter writer, QName name) {
        final String uri = name.getNamespaceURI();
        // A prefix is added only when the name has a namespace and the writer's context does not
        // already bind that prefix to it. For example, in the parser test's document, a:item's
        // prefix is bound on doc outside the copy, so xmlns:a is declared on the copied a:item.
        // Unqualified attributes have an empty URI and are skipped.
        if (uri.length() > 0 && !uri.equals(writer.getNamespaceContext().getNamespaceURI(name.getPrefix()))) {
            missing.put(name.getPrefix(), uri);
        }
    }
}
