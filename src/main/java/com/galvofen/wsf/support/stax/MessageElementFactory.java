/*
 * Creates the empty MessageElements of one pool, each bound to that pool and one pair of StAX
 * factories, so recycle returns every element to the pool that made it. Only makeObject is
 * overridden; the base class's other lifecycle hooks are left as inherited.
 */
package com.galvofen.wsf.support.stax;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * Makes the MessageElements of one pool.
 */
public class MessageElementFactory extends BasePoolableObjectFactory {

    private final ObjectPool _pool;
    private final XMLInputFactory _inputFactory;
    private final XMLOutputFactory _outputFactory;

    public MessageElementFactory(ObjectPool pool, XMLInputFactory inputFactory, XMLOutputFactory outputFactory) {
        _pool = pool;
        _inputFactory = inputFactory;
        _outputFactory = outputFactory;
    }

    @Override
    public Object makeObject() {
        return new MessageElement(_pool, _inputFactory, _outputFactory);
    }
}
