package com.galvofen.wsf.support.stax;

import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.pool.ObjectPool;

/**
 * A StAX parser.
 * <p>
 * This parser is based on StAX and provides a Java handler dispatching 
 * model.
 * <p> 
 * To use this parser, do the following:
 * <ol>
 * <li>Create a <code>ElementHandler</code> implementation. 
 * <li>Create a <code>XMLStreamParser</code>.
 * <li>Associate the handler to the parser, e.g.:
 * <br><code>
 *  parser.setElementHandler(new QName("element"), handler);
 * </code>
 * <li>Parse the XML stream:
 * <br><code>
 * parser.parse(inputStream);
 * </code>
 * </ol>
 * You can optionally specify a stop boundary. For example, the following code
 * sets the stop boundary to the element &lt;close/&gt;:
 * <br><code>
 * parser.setStopBoundary(new QName("close"));
 * </code>
 * <p>
 * The following features are unsupported:
 * <ul>
 * <li>Dispatching <i>ALL</i> events to a handler. This is adequate for most cases. 
 * <li>DTD handling
 * <li>Expose XMLStreamReader. Implement your own parser instead.
 * </ul>
 */
public final class XMLStreamParser {
    
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    private static final XMLInputFactory DEFAULT_FACTORY = 
        createDefaultFactory();
    
    private final XMLInputFactory _inputFactory;
    private final ArrayList _observers = new ArrayList(5);
    private final HashMap _handlers = new HashMap(5);
    private ObjectPool _messageElementPool;
    private QName _stopBoundary;
    
    /**
     * Default constructor
     */
    public XMLStreamParser() {
        // All parsers built this way share one factory configured without DTD or external entity
        // support.
        _inputFactory = DEFAULT_FACTORY;
    }

    public XMLStreamParser(XMLInputFactory inputFactory) {
        // The given factory is used as is; DTD and external entity settings are whatever the
        // caller configured.
        _inputFactory = inputFactory;
    }

    /**
     * Creates the default input factory with DTDs and external entities
     * disabled.
     */
    private static XMLInputFactory createDefaultFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return factory;
    }

    /**
     * Returns the element handler to the specified element.
     * 
     * @param name      the element name
     * @return          Returns null if there is no handler to the specified
     *                  element
     */
    public ElementHandler getElementHandler(QName name) {
        return (ElementHandler)_handlers.get(name);
    }

    /**
     * Sets an element handler for the specified qualified name.
     * 
     * @param name      the name of the element
     * @param handler   the callback for handling element of the given name
     */
    public void setElementHandler(QName name, ElementHandler handler) {
        _handlers.put(name, handler);
    }
    
    /**
     * Returns the stop boundary.
     */
    public QName getStopBoundary() {
        return _stopBoundary;
    }

    /**
     * Sets the stop boundary. Parsing stops when the stop 
     * boundary is hit, even if there are more input to parse. 
     * @param stopBoundary  the boundary which parsing stops
     *                      Use null to disable boundary check.
     */
    public void setStopBoundary(QName stopBoundary) {
        _stopBoundary = stopBoundary;
    }

    public void parse(InputStream inputStream) throws XMLStreamException {

        // With no handlers the loop could never fire anything, so the stream is rejected before a
        // reader is created.
        if (_handlers.isEmpty()) {
            String msg = TLNS.getMLMessage("xml.parser.handler-unavailable")
                                .toString();
            throw new XMLStreamException(msg);
        }
        
        XMLStreamReader r = _inputFactory.createXMLStreamReader(inputStream);
        try {
            while (r.hasNext()) {
                int event = r.next();
                // There is no break after the START_ELEMENT handling that falls through, because every
                // path through that case either returns, breaks or throws.
                switch (event) {
                case XMLStreamReader.START_ELEMENT: 
                    // Taken before the handlers run, since a failed read can leave the reader off the
                    // element.
                    QName name = r.getName();
                    try {
                        applyHandlers(r, name);
                    }
                    catch (Exception e) {
                        // Any handler or pool failure is wrapped with the element's prefix and local
                        // part so the message says where parsing broke.
                        MLMessage mlMsg = TLNS.getMLMessage(
                            "xml.parser.error-while-applying-handlers");
                        mlMsg.addArgument(name.getPrefix());
                        mlMsg.addArgument(name.getLocalPart());
                        throw new NestableXmlStreamException(mlMsg.toString(), e);
                    }
                    // A handler is removed once it accepts an element, so an empty map means every
                    // handler has fired and the rest of the stream is never read.
                    if (_handlers.isEmpty()) {
                        // no more handler to fire. exit
                        fireAllHandlerAccepted();
                        return;
                    }
                    else {
                        break;
                    }
                case XMLStreamReader.END_ELEMENT:
                    // The boundary is tested on END_ELEMENT, so the whole boundary element, including
                    // its children, is handed to handlers before parsing stops.
                    if (_stopBoundary != null && _stopBoundary.equals(r.getName())) {
                        fireStopBoundaryReached(r.getName());
                        return;
                    }
                }
            }
        }
        finally {
            // Frees the reader; the input stream is left for the caller to close.
            r.close();
        }
    }

    public void addObserver(XMLStreamParserObserver observer) {
        _observers.add(observer);
    }

    public void removeObserver(XMLStreamParserObserver observer) {
        _observers.remove(observer);
    }

    /**
     * The pool can be set only once; a second call throws even if it passes the same pool.
     */
    public void setMessageElementPool(ObjectPool messageElementPool) {
        if (_messageElementPool != null) {
            String msg = TLNS.getMLMessage(
                "xml.parser.message-element-pool-initialize-error")
                    .toString();
            throw new IllegalStateException(msg);
        }
        _messageElementPool = messageElementPool;
    }

    protected void fireStopBoundaryReached(QName qName) {
        if (!_observers.isEmpty()) {
            Iterator iter = _observers.iterator();
            while (iter.hasNext()) {
                XMLStreamParserObserver observer = 
                    (XMLStreamParserObserver)iter.next();
                observer.stopBoundaryReached(this, qName);
            }
        }
    }

    protected void fireHandlerAccepted(ElementHandler handler, QName qName) {
        if (!_observers.isEmpty()) {
            Iterator iter = _observers.iterator();
            while (iter.hasNext()) {
                XMLStreamParserObserver observer = 
                    (XMLStreamParserObserver)iter.next();
                observer.handlerAccepted(this, handler, qName);
            }
        }
    }

    protected void fireHandlerRejected(ElementHandler handler, QName qName) {
        if (!_observers.isEmpty()) {
            Iterator iter = _observers.iterator();
            while (iter.hasNext()) {
                XMLStreamParserObserver observer = 
                    (XMLStreamParserObserver)iter.next();
                observer.handlerRejected(this, handler, qName);
            }
        }
    }

    protected void fireAllHandlerAccepted() {
        if (!_observers.isEmpty()) {
            Iterator iter = _observers.iterator();
            while (iter.hasNext()) {
                XMLStreamParserObserver observer = 
                    (XMLStreamParserObserver)iter.next();
                observer.allHandlersAccepted(this);
            }
        }
    }

    private void applyHandlers(XMLStreamReader r, QName qName) 
    throws Exception {

        ElementHandler handler = (ElementHandler)_handlers.get(qName);
        if (handler != null) {
            // The pool must be set before parsing any element that has a handler, since it is
            // dereferenced here without a null check.
            MessageElement e = (MessageElement)_messageElementPool.borrowObject();
            try {
                e.read(r);
                if (handler.onElement(e)) { // accepted
                    // Only applies the first accepted handler
                    _handlers.remove(qName);
                    fireHandlerAccepted(handler, qName);
                }
                else {
                    fireHandlerRejected(handler, qName);
                }
            }
            finally {
                // The element goes back to the pool even when reading or the handler throws.
                e.recycle();
            }
        }
    }
    
}
