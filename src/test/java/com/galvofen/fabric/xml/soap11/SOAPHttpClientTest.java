/*
 * Tests SOAPHttpClient against a local echo service started once for the whole class. Each test
 * posts a small envelope and checks the envelope or exception that comes back. The repeated posts
 * under timeouts check that connections return to the client's manager.
 */
package com.galvofen.fabric.xml.soap11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlElement;

import java.io.StringReader;
import java.net.ServerSocket;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SOAPEchoService;

public class SOAPHttpClientTest {
    private static String _url;

    private final XmlDocumentFactory _xml = new XmlDocumentFactory();
    private final SOAPElementFactory _soap = new SOAPElementFactory(_xml);
    private final SOAPHttpClient _client = new SOAPHttpClient(_xml);

    @BeforeClass
    public static void startService() throws Exception {
        final int port;
        // Port 0 lets the operating system choose a free port; the socket is closed at once so the
        // service can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SOAPEchoService.main(new String[] {String.valueOf(port)});
        // Tests append a path to this base URL.
        _url = "http://127.0.0.1:" + port;
    }

    // Three posts in a row: the client's manager allows two connections to a host.
    @Test(timeout = 10000)
    public void postsComeBackAsTheSameEnvelope() throws Exception {
        final SOAPEnvelope env = envelope();
        final XMLStreamReader reader = _xml.getInputFactory().createXMLStreamReader(
            new StringReader("<m:Note xmlns:m='urn:m'>hello</m:Note>"));
        reader.nextTag();
        // The echoed answer must carry this same Note element and text back.
        env.getBody().addBodyElement(_xml.parseElement(reader));

        for (int i = 0; i < 3; i++) {
            // The first body element of each reply is compared, three times against the same
            // client.
            final XmlElement note = _client.post(_url + "/", env).getBody().getFirstBodyElement();
            assertEquals(new QName("urn:m", "Note"), note.getName());
            assertEquals("hello", note.getText());
        }
    }

    @Test
    public void faultComesBackAndIsRead() throws Exception {
        final SOAPEnvelope env = envelope();
        final SOAPFault fault = _soap.createFault();
        fault.setFaultCode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client", "SOAP-ENV"));
        fault.setFaultString("Bad request");
        env.getBody().setFault(fault);

        // The fault goes out in the request and is expected back in the parsed reply.
        final SOAPBody body = _client.post(_url + "/", env).getBody();
        assertTrue(body.isFault());
        assertEquals("Client", body.getFault().getFaultCode().getLocalPart());
        assertEquals("Bad request", body.getFault().getFaultString());
    }

    // Also three in a row, so that an answer that is not parsed must give its connection back too.
    @Test(timeout = 10000)
    public void unservedPathGivesHttpException() throws Exception {
        final SOAPEnvelope env = envelope();
        for (int i = 0; i < 3; i++) {
            // The echo service does not serve this path, and each post is expected to throw
            // HttpException.
            assertThrows(HttpException.class, () -> _client.post(_url + "/missing", env));
        }
    }

    /**
     * Each test starts from an envelope with an empty body and adds what it needs.
     */
    private SOAPEnvelope envelope() {
        final SOAPEnvelope env = _soap.createEnvelope();
        env.setBody(_soap.createBody());
        return env;
    }
}
