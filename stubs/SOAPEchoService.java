/*
 * Stand-in for a SOAP 1.1 service, for the tests and the example: JDK only, listening on 127.0.0.1
 * at the port given on the command line. A POST to / answers with the posted envelope unchanged,
 * with status 500 when the Body's first child element is a Fault, as a SOAP 1.1 service answers a
 * fault, else 200. Other paths answer 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SOAPEchoService {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SOAPEchoService::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] envelope = exchange.getRequestBody().readAllBytes();
        final int status;
        try {
            status = isFault(envelope) ? 500 : 200;
        } catch (XMLStreamException e) {
            // An envelope that does not parse gets a bare 400 in this stub, where a SOAP 1.1
            // service answers 500 with a Fault message.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, envelope.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(envelope);
        }
    }

    private static boolean isFault(byte[] envelope) throws XMLStreamException {
        final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(envelope));
        boolean inBody = false;
        while (reader.hasNext()) {
            if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                if (inBody) {
                    return new QName(SOAP_ENV, "Fault").equals(reader.getName());
                }
                inBody = new QName(SOAP_ENV, "Body").equals(reader.getName());
            }
        }
        return false;
    }
}
