/*
 * Builds the StAX message element pool for a Spring factory bean: a stack-based pool whose
 * elements are made by a MessageElementFactory, given the pool plus the configured input and
 * output factories, and filled up front. Setters must run before createInstance to take effect.
 */
package com.galvofen.wsf.support.stax;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.StackObjectPool;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class MessageElementPoolFactory extends AbstractFactoryBean {

    private final static int DEFAULT_CAPACITY = 10000;
    
    private int _initialCapacity = DEFAULT_CAPACITY;

    private XMLInputFactory _inputFactory = XMLInputFactory.newInstance();
    
    private XMLOutputFactory _outputFactory = XMLOutputFactory.newInstance();
    
    @Override
    public Class getObjectType() {
        return ObjectPool.class;
    }
    
    public void setInitialCapacity(int initialCapacity) {
        _initialCapacity = initialCapacity;
    }
    
    public void setInputFactory(XMLInputFactory inputFactory) {
        _inputFactory = inputFactory;
    }
    
    public void setOutputFactory(XMLOutputFactory outputFactory) {
        _outputFactory = outputFactory;
    }
    
    @Override
    protected Object createInstance() throws Exception {
        // Idle limit is ten times the initial capacity, so the default 10000 allows 100000 idle
        // elements.
        ObjectPool pool = new StackObjectPool(_initialCapacity * 10, _initialCapacity);
        // The factory must be set before addObject, which creates each element through it.
        pool.setFactory(new MessageElementFactory(pool, _inputFactory, _outputFactory));
        // Pre-fills the pool; a capacity of zero adds nothing.
        for (int i = 0; i < _initialCapacity; i++) {
            pool.addObject();
        }
        return pool;
    }

}
