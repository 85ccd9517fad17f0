/*
 * Tests XMLStreamParser with a MessageElement pool built through a Spring bean factory, plus an
 * observer that records each callback as a string in _events, in call order. The tests check
 * dispatch of elements by name and the order of observer events. They also check that every
 * borrowed MessageElement is back in the pool, that the stop boundary ends parsing, and the texts
 * of the exceptions thrown.
 */
package com.galvofen.wsf.support.stax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.pool.ObjectPool;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class XMLStreamParserTest {
    // Left unclosed: a parser that read on past its last handler would fail at the end.
    private static final String DOC = "<doc xmlns:a='urn:a'><a:skip>1</a:skip><a:item id='7'>first</a:item>"
        + "<a:item>second</a:item><a:skip>2</a:skip><a:item>third</a:item>";
    /**
     * The handler names carry no prefix; matching goes by namespace and local part.
     */
    private static final QName ITEM = new QName("urn:a", "item");
    private static final QName SKIP = new QName("urn:a", "skip");

    private final ArrayList _events = new ArrayList();
    private ObjectPool _pool;
    private XMLStreamParser _parser;

    @Before
    public void createParser() {
        final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        final RootBeanDefinition definition = new RootBeanDefinition(MessageElementPoolFactory.class);
        // An initialCapacity of 2 gives two idle objects before any parse, as the first test
        // checks.
        definition.getPropertyValues().add("initialCapacity", 2);
        beans.registerBeanDefinition("messageElementPool", definition);
        _pool = (ObjectPool) beans.getBean("messageElementPool");

        _parser = new XMLStreamParser();
        _parser.setMessageElementPool(_pool);
        _parser.addObserver(new XMLStreamParserObserver() {
            public void stopBoundaryReached(XMLStreamParser parser, QName name) {
                _events.add("stop " + name);
            }

            public void handlerAccepted(XMLStreamParser parser, ElementHandler handler, QName name) {
                _events.add("accepted " + name);
            }

            public void handlerRejected(XMLStreamParser parser, ElementHandler handler, QName name) {
                _events.add("rejected " + name);
            }

            public void allHandlersAccepted(XMLStreamParser parser) {
                _events.add("all accepted");
            }
        });
    }

    @Test
    public void handlersGetCopiesFromThePool() throws Exception {
        assertEquals(2, _pool.getNumIdle());
        final ArrayList seen = new ArrayList();
        // Returning true accepts the first item, so the later items are never handed to this
        // handler.
        _parser.setElementHandler(ITEM, element -> {
            final XMLStreamReader copy = element.getXMLStreamReader();
            copy.nextTag();
            seen.add(element.getName() + " " + copy.getAttributeValue(null, "id") + " " + copy.getElementText());
            return true;
        });
        // The skip handler accepts only the text "2", so skip 1 is rejected and skip 2 accepted.
        _parser.setElementHandler(SKIP, element -> "2".equals(text(element)));
        parse(DOC);

        assertEquals(Arrays.asList("{urn:a}item 7 first"), seen);
        // The trace is skip 1 rejected, item accepted, skip 2 accepted, then all handlers
        // accepted. Parsing stops there, before the third item and the unclosed end.
        assertEquals(Arrays.asList("rejected {urn:a}skip", "accepted {urn:a}item", "accepted {urn:a}skip",
            "all accepted"), _events);
        // Every copy went back to the pool after its handler ran, so none are active and both are
        // idle.
        assertEquals(0, _pool.getNumActive());
        assertEquals(2, _pool.getNumIdle());
    }

    @Test
    public void stopBoundaryEndsParsing() throws Exception {
        _parser.setElementHandler(new QName("after"), element -> true);
        _parser.setStopBoundary(new QName("stop"));
        // Parsing ends at the stop element, so the after element is never handed over and only the
        // stop event is recorded.
        parse("<doc><stop><inner/></stop><after/>");
        assertEquals(Arrays.asList("stop stop"), _events);
    }

    @Test
    public void errorsGiveTheBundleText() throws Exception {
        // The first parse has no handler set at all.
        assertEquals("No element handler is set on the parser.",
            assertThrows(XMLStreamException.class, () -> parse(DOC)).getMessage());

        final Exception failure = new Exception("handler failed");
        _parser.setElementHandler(ITEM, element -> {
            throw failure;
        });
        // The handler's exception is kept as the cause, and the message names the element by its
        // prefixed name.
        final NestableXmlStreamException e = assertThrows(NestableXmlStreamException.class, () -> parse(DOC));
        assertEquals("An error occurred while applying the handlers to the element a:item.", e.getMessage());
        assertSame(failure, e.getCause());
        // The borrowed copy is back in the pool even though the handler failed.
        assertEquals(0, _pool.getNumActive());

        // The pool was already set in createParser, so setting it again is refused.
        assertEquals("The message element pool is already set.",
            assertThrows(IllegalStateException.class, () -> _parser.setMessageElementPool(_pool)).getMessage());
    }

    private static String text(MessageElement element) throws XMLStreamException {
        final XMLStreamReader copy = element.getXMLStreamReader();
        // nextTag moves to the copy's root, and getElementText then returns "1" or "2" for the
        // skip elements.
        copy.nextTag();
        return copy.getElementText();
    }

    private void parse(String doc) throws XMLStreamException {
        // UTF-8 bytes are used, the parser's input being a byte stream.
        _parser.parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
    }
}
