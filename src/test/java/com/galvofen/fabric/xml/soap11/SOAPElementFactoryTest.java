/*
 * Tests SOAPElementFactory through whole round trips. Envelopes are built in memory, written with
 * writeEnvelope, parsed back with parseEnvelope, and compared, and faults are also read straight
 * from a StAX reader. The helpers share one XmlDocumentFactory: element parses a snippet into an
 * XmlElement, write serializes an envelope to UTF-8 text, and parse reads such text back. The last
 * test pins the exact bundle texts of XmlException messages.
 */
package com.galvofen.fabric.xml.soap11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlElement;
import com.galvofen.fabric.xml.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class SOAPElementFactoryTest {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final XmlDocumentFactory _xml = new XmlDocumentFactory();
    private final SOAPElementFactory _soap = new SOAPElementFactory(_xml);

    @Test
    public void envelopeSurvivesWriteAndParse() throws Exception {
        // The envelope gets a header with one element and a body with two elements, one of which
        // has a child and an attribute.
        final SOAPEnvelope env = _soap.createEnvelope();
        env.setHeader(_soap.createHeader());
        env.getHeader().addHeaderElement(element("<t:Trans xmlns:t='urn:t'>5</t:Trans>"));
        env.setBody(_soap.createBody());
        env.getBody().addBodyElement(element("<m:GetPrice xmlns:m='urn:m' currency='EUR'><m:Item>Apples</m:Item></m:GetPrice>"));
        env.getBody().addBodyElement(element("<m:Note xmlns:m='urn:m'>fresh</m:Note>"));
        final String written = write(env);
        // The written form keeps the m declaration on GetPrice itself, followed by the attribute,
        // because XmlElement stores declarations in read order.
        assertTrue(written, written.contains("<m:GetPrice xmlns:m=\"urn:m\" currency=\"EUR\">"));

        // The prolog, the wrapper and the element before the Envelope are skipped.
        final SOAPEnvelope parsed = parse("<?xml version='1.0'?><wrapper><other/>" + written + "</wrapper>");
        // The iterators are raw, hence the casts to XmlElement.
        final XmlElement header = (XmlElement) parsed.getHeader().getHeaderElementIterator().next();
        // QName.equals ignores prefixes, so only the namespace and local part are checked.
        assertEquals(new QName("urn:t", "Trans"), header.getName());
        assertEquals("5", header.getText());
        final Iterator body = parsed.getBody().getBodyElementIterator();
        final XmlElement price = (XmlElement) body.next();
        assertEquals(new QName("urn:m", "GetPrice"), price.getName());
        // The first child element is Item, whose own text is "Apples".
        assertEquals("Apples", ((XmlElement) price.getChildElementIterator().next()).getText());
        assertEquals("fresh", ((XmlElement) body.next()).getText());
        assertFalse(body.hasNext());
        assertFalse(parsed.getBody().isFault());
        // The attribute and the namespaces come out as they went in.
        assertEquals(written, write(parsed));
    }

    @Test
    public void faultSetIntoBodyIsReadBack() throws Exception {
        // All four fault parts are set so assertFault can check each of them.
        final SOAPFault fault = _soap.createFault();
        fault.setFaultCode(new QName(SOAP_ENV, "Server", "SOAP-ENV"));
        fault.setFaultString("Out of apples");
        fault.setFaultActor("urn:shop");
        fault.addFaultDetail(element("<m:Stock xmlns:m='urn:m'>0</m:Stock>"));
        final SOAPEnvelope env = _soap.createEnvelope();
        env.setBody(_soap.createBody());
        // A body element is already present when setFault is called; the checks below look only at
        // the fault.
        env.getBody().addBodyElement(element("<m:Note xmlns:m='urn:m'/>"));
        env.getBody().setFault(fault);

        // The same checks run on the envelope in memory and again after it is written and parsed.
        assertFault(env.getBody());
        final String written = write(env);
        assertFault(parse(written).getBody());

        // Read from the stream, the code's prefix is resolved to its namespace.
        final SOAPFault streamed = streamFault(written);
        assertEquals(new QName(SOAP_ENV, "Server"), streamed.getFaultCode());
        // Since QName equality ignores the prefix, the prefix is checked on its own.
        assertEquals("SOAP-ENV", streamed.getFaultCode().getPrefix());
    }

    @Test
    public void faultCodesWithoutABoundPrefix() throws Exception {
        final SOAPEnvelope env = _soap.createEnvelope();
        env.setBody(_soap.createBody());
        final SOAPFault fault = _soap.createFault();
        // The code has neither a namespace nor a prefix, so it is written as the bare local name.
        fault.setFaultCode(new QName("Server"));
        env.getBody().setFault(fault);
        final String written = write(env);
        assertTrue(written, written.contains("<SOAP-ENV:faultcode>Server</SOAP-ENV:faultcode>"));

        // The output never binds x, so the code keeps its prefix with no namespace.
        fault.setFaultCode(new QName("urn:x", "Oops", "x"));
        env.getBody().setFault(fault);
        final QName code = streamFault(write(env)).getFaultCode();
        // The namespace is empty and only the local part and prefix remain.
        assertEquals(new QName("Oops"), code);
        assertEquals("x", code.getPrefix());
    }

    @Test
    public void errorsGiveTheBundleText() throws Exception {
        // These compare exact bundle texts, so any edit to the bundle must change them too.
        assertEquals("The stream holds no SOAP Envelope.",
            assertThrows(XmlException.class, () -> parse("<wrapper><other/></wrapper>")).getMessage());
        // The Envelope is found through the namespace bound to e, not through the prefix; it has a
        // Header but no Body.
        assertEquals("A SOAP envelope must have a Body.", assertThrows(XmlException.class,
            () -> parse("<e:Envelope xmlns:e='" + SOAP_ENV + "'><e:Header/></e:Envelope>")).getMessage());
        final SOAPFault fault = _soap.createFault();
        // A fault without a code is refused by setFault, before anything is written.
        assertEquals("A SOAP fault must have a fault code.",
            assertThrows(XmlException.class, () -> _soap.createBody().setFault(fault)).getMessage());
    }

    /**
     * These checks are shared by the in-memory, parsed and written forms of the same fault.
     */
    private static void assertFault(SOAPBody body) throws XmlException {
        assertTrue(body.isFault());
        final SOAPFault fault = body.getFault();
        assertEquals("SOAP-ENV", fault.getFaultCode().getPrefix());
        assertEquals("Server", fault.getFaultCode().getLocalPart());
        assertEquals("Out of apples", fault.getFaultString());
        assertEquals("urn:shop", fault.getFaultActor());
        final XmlElement detail = (XmlElement) fault.getFaultDetailIterator().next();
        assertEquals(new QName("urn:m", "Stock"), detail.getName());
        assertEquals("0", detail.getText());
    }

    private SOAPFault streamFault(String written) throws Exception {
        final XMLStreamReader reader = reader(written);
        // The reader is moved forward until it sits on the Fault start tag, which is where
        // SOAPFault.read expects it; with no Fault, next() throws once the document ends.
        while (!(reader.isStartElement() && SOAPConstants.FAULT_NAME.equals(reader.getName()))) {
            reader.next();
        }
        final SOAPFault streamed = _soap.createFault();
        streamed.read(reader);
        return streamed;
    }

    private XMLStreamReader reader(String text) throws Exception {
        return _xml.getInputFactory().createXMLStreamReader(new StringReader(text));
    }

    private XmlElement element(String text) throws Exception {
        final XMLStreamReader reader = reader(text);
        // nextTag moves to the root start tag that parseElement requires.
        reader.nextTag();
        return _xml.parseElement(reader);
    }

    private String write(SOAPEnvelope env) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        _soap.writeEnvelope(env, out);
        // The text is decoded as UTF-8, the same encoding parse uses to turn it back into bytes.
        return out.toString("UTF-8");
    }

    private SOAPEnvelope parse(String text) throws Exception {
        return _soap.parseEnvelope(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
