/*
 * Gathers parameters into its own map and, on each run, hands that map with its URI and type to
 * the manager that created it: getResultList goes through query and getSingleResult through
 * getEntity.
 */
package com.sap.sbo.odatathinclient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ODataClientRequest run through the ODataClientManager that created it.
 *
 * @param <T> result type.
 */
public class ODataClientRequestImpl<T> implements ODataClientRequest<T> {
    private final ODataClientManagerImpl manager;
    private final String uri;
    private final Class<T> type;
    /**
     * Setting the same name twice keeps the last value, and the map is never cleared, so every
     * later run sends all parameters set so far.
     */
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Creates new ODataClientRequestImpl.
     *
     * @param manager manager that runs the request.
     * @param uri URI relative to the manager's base URL.
     * @param type result type.
     */
    public ODataClientRequestImpl(ODataClientManagerImpl manager, String uri, Class<T> type) {
        this.manager = manager;
        this.uri = uri;
        this.type = type;
    }

    /** {@inheritDoc} **/
    @Override
    public ODataClientRequest<T> setParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    /** {@inheritDoc} **/
    @Override
    public List<T> getResultList() {
        return manager.query(uri, parameters, type);
    }

    /** {@inheritDoc} **/
    @Override
    public T getSingleResult() {
        return manager.getEntity(uri, parameters, type);
    }
}
