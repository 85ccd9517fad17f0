/*
 * Posts a SOAP 1.1 envelope to the URL given on the command line, prints the answer, then parses
 * the printed answer again with a stream parser. The request body holds an echo element carrying
 * the joined words, or, when --fault is the first argument, a Client fault whose fault string is
 * those words. The serialized response in out links the two halves. A Spring bean factory builds a
 * MessageElement pool, and a handler keyed on the name of the response's first body element prints
 * that element's text.
 */
import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.soap11.SOAPElementFactory;
import com.galvofen.fabric.xml.soap11.SOAPEnvelope;
import com.galvofen.fabric.xml.soap11.SOAPFault;
import com.galvofen.fabric.xml.soap11.SOAPHttpClient;
import com.galvofen.wsf.support.stax.MessageElement;
import com.galvofen.wsf.support.stax.MessageElementPoolFactory;
import com.galvofen.wsf.support.stax.XMLStreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.pool.ObjectPool;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Posts an envelope that carries some words, or with --fault a fault, and shows what came back.
 * Usage: SoapExample [--fault] URL WORD...
 */
public class SoapExample {

    public static void main(String[] args) throws Exception {
        // With no arguments at all, args[0] throws ArrayIndexOutOfBoundsException, and --fault is
        // recognized only in first position.
        final boolean fault = args[0].equals("--fault");
        final String url = args[fault ? 1 : 0];
        // The words start after the flag and the URL: for the arguments --fault, URL, a, b the
        // copied range is [2, 4), giving "a b"; with no words the string is empty.
        final String words = String.join(" ", Arrays.copyOfRange(args, fault ? 2 : 1, args.length));

        final XmlDocumentFactory xml = new XmlDocumentFactory();
        final SOAPElementFactory soap = new SOAPElementFactory(xml);
        final SOAPEnvelope request = soap.createEnvelope();
        request.setBody(soap.createBody());
        if (fault) {
            final SOAPFault soapFault = soap.createFault();
            // The fault code is qualified in the SOAP 1.1 envelope namespace under the SOAP-ENV
            // prefix, with local part Client.
            soapFault.setFaultCode(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client", "SOAP-ENV"));
            soapFault.setFaultString(words);
            request.getBody().setFault(soapFault);
        } else {
            // The echo element is written to bytes and read back because parseElement needs a
            // reader sitting on a start tag.
            final ByteArrayOutputStream element = new ByteArrayOutputStream();
            final XMLStreamWriter w = xml.getOutputFactory().createXMLStreamWriter(element);
            w.writeStartElement("ex", "echo", "urn:example");
            w.writeCharacters(words);
            w.writeEndElement();
            // Closing flushes the writer, so the byte array below holds the whole element.
            w.close();
            final XMLStreamReader r = xml.getInputFactory().createXMLStreamReader(new ByteArrayInputStream(element.toByteArray()));
            // nextTag skips the start of the document and leaves the reader on the echo start tag,
            // as parseElement requires.
            r.nextTag();
            request.getBody().addBodyElement(xml.parseElement(r));
        }

        final SOAPEnvelope response = new SOAPHttpClient(xml).post(url, request);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The written bytes are reused as the input of the stream parser at the end.
        soap.writeEnvelope(response, out);
        System.out.println("response: " + out);
        System.out.println("fault: " + response.getBody().isFault());
        if (response.getBody().isFault()) {
            final SOAPFault answer = response.getBody().getFault();
            // Only the prefix and local part are printed, not the namespace URI.
            System.out.println("fault code: " + answer.getFaultCode().getPrefix() + ":" + answer.getFaultCode().getLocalPart());
            System.out.println("fault string: " + answer.getFaultString());
        }

        final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        // Spring creates the pool bean and injects initialCapacity 4 as a property; the tests show
        // that this many idle elements exist before any parse.
        final RootBeanDefinition pool = new RootBeanDefinition(MessageElementPoolFactory.class);
        pool.getPropertyValues().add("initialCapacity", 4);
        beans.registerBeanDefinition("messageElementPool", pool);

        final XMLStreamParser parser = new XMLStreamParser();
        // getBean by name returns Object, hence the cast to the pool type.
        parser.setMessageElementPool((ObjectPool) beans.getBean("messageElementPool"));
        // The handler is keyed on the first body element's name and receives a pooled copy of that
        // element, not the live stream.
        parser.setElementHandler(response.getBody().getFirstBodyElement().getName(), (MessageElement e) -> {
            final StringBuilder text = new StringBuilder();
            final XMLStreamReader copy = e.getXMLStreamReader();
            // Each separate character event, such as text on either side of a child element, is
            // joined to the previous ones with a single space.
            while (copy.hasNext()) {
                if (copy.next() == XMLStreamConstants.CHARACTERS) {
                    text.append(text.length() == 0 ? "" : " ").append(copy.getText());
                }
            }
            System.out.println("handler got: " + e.getName() + " with text \"" + text + "\"");
            // Returning true accepts the element, so the parser hands this handler no further
            // elements.
            return true;
        });
        parser.parse(new ByteArrayInputStream(out.toByteArray()));
    }
}
