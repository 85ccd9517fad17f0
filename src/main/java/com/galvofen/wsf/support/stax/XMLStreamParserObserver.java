package com.galvofen.wsf.support.stax;

import javax.xml.namespace.QName;

/**
 * Told by an XMLStreamParser what its handlers did and why it stopped.
 */
public interface XMLStreamParserObserver {

    void stopBoundaryReached(XMLStreamParser parser, QName name);

    void handlerAccepted(XMLStreamParser parser, ElementHandler handler, QName name);

    void handlerRejected(XMLStreamParser parser, ElementHandler handler, QName name);

    /**
     * Called once every handler has accepted; the parser then reads no further.
     */
    void allHandlersAccepted(XMLStreamParser parser);
}
