/*
 * Qualified names of the SOAP 1.1 envelope parts, all in the SOAP 1.1 envelope namespace with the
 * SOAP-ENV prefix used for writing. QName.equals ignores prefixes, so these names match parsed
 * elements whatever prefix their input binds to that namespace.
 */
package com.galvofen.fabric.xml.soap11;

import javax.xml.namespace.QName;

/**
 * The names of the SOAP 1.1 elements, in the namespace that the model writes them in.
 */
public interface SOAPConstants {
    QName ENVELOPE_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope", "SOAP-ENV");
    QName HEADER_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header", "SOAP-ENV");
    QName BODY_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body", "SOAP-ENV");
    QName FAULT_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Fault", "SOAP-ENV");
    /**
     * The four fault children use lower-case local parts, unlike Envelope, Header, Body and Fault.
     */
    QName FAULT_CODE_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "faultcode", "SOAP-ENV");
    QName FAULT_STRING_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "faultstring", "SOAP-ENV");
    QName FAULT_ACTOR_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "faultactor", "SOAP-ENV");
    QName FAULT_DETAIL_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "detail", "SOAP-ENV");
}
