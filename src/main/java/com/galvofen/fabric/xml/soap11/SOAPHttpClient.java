/*
 * Posts a SOAP envelope over HTTP and parses the SOAP envelope in the reply. Each post serializes
 * the envelope to memory through a SOAPElementFactory and sends it with a shared
 * commons-httpclient client over a multi-threaded connection manager. It accepts 2xx and 500
 * replies and parses the reply body before releasing the connection. Proxy settings and the
 * default socket timeout are applied once, in the constructor.
 */
package com.galvofen.fabric.xml.soap11;

import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.xml.g11n.SupportXMLGlobalization;
import com.galvofen.fabric.xml.XmlDocumentFactory;
import com.galvofen.fabric.xml.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;

public class SOAPHttpClient {
    private static final Translations TLNS = SupportXMLGlobalization.getTranslations();
    private static final Log LOG = SupportXMLGlobalization.getLog(SOAPHttpClient.class);
    
    private final HostConfiguration _hostConfiguration;
    private final MultiThreadedHttpConnectionManager _connectionManager;
    private final HttpClient _httpClient;
    /**
     * Socket timeout in milliseconds, 30000 by default.
     */
    private int _httpTimeout = 30000;
    private SOAPElementFactory _soapFactory;

    public SOAPHttpClient(XmlDocumentFactory factory) {
        _hostConfiguration = new HostConfiguration();
        _connectionManager = new MultiThreadedHttpConnectionManager();
        // One client and one connection manager serve every post made through this object.
        _httpClient = new HttpClient(_connectionManager);

        _soapFactory = new SOAPElementFactory(factory);

        configureHttpClient();
    }

    public int getHttpTimeout() {
        return _httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        // Affects later posts through the per-request timeout; the connection manager keeps the
        // value it got in the constructor.
        _httpTimeout = httpTimeout;
    }

    public SOAPEnvelope post(String url, SOAPEnvelope env) throws IOException, XmlException, XMLStreamException {
        PostMethod post = new PostMethod(url);
        post.getParams().setSoTimeout(_httpTimeout);
        // The whole envelope is written to a byte array first, so a serialization failure, such as
        // a missing body, throws before any connection is made.
        post.setRequestEntity(toRequestEntity(env));
        final int rc = _httpClient.executeMethod(_hostConfiguration, post);
        // 500 is accepted because SOAP faults are returned with that status
        if (rc != HttpStatus.SC_INTERNAL_SERVER_ERROR && (rc < HttpStatus.SC_OK || rc > 299)) {
            if (LOG.isInfoEnabled()) {
            	MLMessage mlMsg = TLNS.getMLMessage("xml.soap.http-error-on-response");
            	mlMsg.addArgument(new Integer(rc));
            	mlMsg.addArgument(HttpStatus.getStatusText(rc));
                LOG.info(mlMsg);
            }

            // Reached for codes such as 302 or 404; the connection is released here because the
            // finally block below does not cover this path.
            post.releaseConnection();
            throw new HttpException(HttpStatus.getStatusText(rc));
        }

        if (LOG.isInfoEnabled()) {
        	MLMessage mlMsg = TLNS.getMLMessage("xml.soap.http-response-code");
        	mlMsg.addArgument(new Integer(rc));
            LOG.info(mlMsg);
        }

        try {
            // The response body is parsed while the connection is still held; the method is
            // released once parsing is over.
            return _soapFactory.parseEnvelope(post.getResponseBodyAsStream());
        } catch (XmlException e) {
        	// An XmlException, such as a reply without an Envelope, is logged and rethrown as an
        	// IOException; an XMLStreamException passes through unchanged.
        	MLMessage mlMsg = TLNS.getMLMessage("xml.soap.response-parsing-error");
            LOG.error(mlMsg, e);
            throw new IOException(e.toString());
        } finally {
            post.releaseConnection();
        }
    }

    private RequestEntity toRequestEntity(SOAPEnvelope env) throws XmlException, XMLStreamException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        _soapFactory.writeEnvelope(env, out);
        return new InputStreamRequestEntity(new ByteArrayInputStream(out.toByteArray()));
    }

    private void configureHttpClient() {
        // These defaults take the timeout field's value at construction time, which is always
        // 30000 because no setter can run before this call.
        _connectionManager.getParams().setSoTimeout(_httpTimeout);
        _connectionManager.getParams().setTcpNoDelay(true); // No Nagle algorithm
        _connectionManager.getParams().setParameter(HttpMethodParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);

        if (LOG.isInfoEnabled()) {
        	MLMessage mlMsg = TLNS.getMLMessage("xml.soap.using-http-timeout");
        	mlMsg.addArgument(new Integer(_httpTimeout));
            LOG.info(mlMsg);
        }

        String proxyHost = System.getProperty("http.proxyHost");
        // The proxy is set only when http.proxyHost is defined; the port defaults to 8080, and a
        // non-numeric http.proxyPort makes Integer.parseInt throw NumberFormatException from the
        // constructor.
        String proxyPort = System.getProperty("http.proxyPort", "8080"); 
        if (proxyHost != null) {
            _hostConfiguration.setProxy(proxyHost, Integer.parseInt(proxyPort));

            if (LOG.isInfoEnabled()) {
            	MLMessage mlMsg = TLNS.getMLMessage("xml.soap.using-http-proxy-host");
            	mlMsg.addArgument(proxyHost);
                LOG.info(mlMsg);
                mlMsg = TLNS.getMLMessage("xml.soap.using-http-proxy-port");
            	mlMsg.addArgument(proxyPort);
                LOG.info(mlMsg);
            }
        }
    }
}
