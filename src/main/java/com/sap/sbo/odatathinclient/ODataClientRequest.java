package com.sap.sbo.odatathinclient;

import java.util.List;

/**
 * A request bound to a URI and a result type, created by
 * {@link ODataClientManager#createODataClientRequest(String, Class)}.
 *
 * @param <T> result type.
 */
public interface ODataClientRequest<T> {
    /**
     * Sets a query parameter of the request.
     *
     * @param name parameter name, "$filter" and the like for system options.
     * @param value parameter value.
     * @return this request.
     */
    ODataClientRequest<T> setParameter(String name, Object value);

    /**
     * Runs the request as a query.
     *
     * @return the entities found.
     */
    List<T> getResultList();

    /**
     * Runs the request for one entity.
     *
     * @return the entity.
     */
    T getSingleResult();
}
