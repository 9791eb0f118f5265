package com.sap.sbo.odatathinclient;

import java.util.List;
import java.util.Map;

/**
 * <h1>Thin client of an OData service.</h1>
 * URIs are relative to the manager's base URL. The methods report the service's
 * errors, and a failure to reach it, as {@link ODataClientException}.
 */
public interface ODataClientManager {
    /**
     * Replaces an entity.
     *
     * @param entitySetName URI of the entity, or of its set.
     * @param t the new entity.
     */
    <T> void updateEntity(String entitySetName, T t);

    /**
     * Deletes an entity.
     *
     * @param uri URI of the entity.
     */
    <T> void deleteEntity(String uri);

    /**
     * Adds an entity to a set.
     *
     * @param entitySetName name of the entity set.
     * @param t the entity.
     * @return the entity as the service stored it.
     */
    <T> T addEntity(String entitySetName, T t);

    /**
     * Queries entities.
     *
     * @param uri URI of the entity set.
     * @param t entity type.
     * @return the entities found.
     */
    <T> List<T> query(String uri, Class<T> t);

    /**
     * Queries entities with query parameters such as "$filter", "$top" and "$skip".
     *
     * @param uri URI of the entity set.
     * @param parameters query parameters.
     * @param t entity type.
     * @return the entities found.
     */
    <T> List<T> query(String uri, Map<String, Object> parameters, Class<T> t);

    /**
     * Calls a function by GET that returns a single value or entity.
     *
     * @param uri URI of the function.
     * @param parameters function parameters.
     * @param type result type.
     * @return the result.
     */
    <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type);

    /**
     * Calls a function that returns a single value or entity.
     *
     * @param uri URI of the function.
     * @param parameters function parameters.
     * @param type result type.
     * @param httpMethod "POST", else GET is used.
     * @return the result.
     */
    <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type, String httpMethod);

    /**
     * Calls an action that returns a single value or entity.
     *
     * @param uri URI of the action.
     * @param parameters action parameters, sent as the JSON body.
     * @param type result type.
     * @return the result.
     */
    <T> T invokeAction(String uri, Map<String, Object> parameters, Class<T> type);

    /**
     * Reads an entity.
     *
     * @param uri URI of the entity.
     * @param t entity type.
     * @return the entity.
     */
    <T> T getEntity(String uri, Class<T> t);

    /**
     * Reads an entity with query parameters.
     *
     * @param uri URI of the entity.
     * @param parameters query parameters.
     * @param t entity type.
     * @return the entity.
     */
    <T> T getEntity(String uri, Map<String, Object> parameters, Class<T> t);

    /**
     * Calls a function by GET that returns a list.
     *
     * @param uri URI of the function.
     * @param parameters function parameters.
     * @param type element type.
     * @return the result.
     */
    <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters, Class<T> type);

    /**
     * Calls a function that returns a list.
     *
     * @param uri URI of the function.
     * @param parameters function parameters.
     * @param type element type.
     * @param httpMethod "POST", else GET is used.
     * @return the result.
     */
    <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters, Class<T> type,
            String httpMethod);

    /**
     * Calls an action that returns a list.
     *
     * @param uri URI of the action.
     * @param parameters action parameters, sent as the JSON body.
     * @param type element type.
     * @return the result.
     */
    <T> List<T> invokeActionReturnList(String uri, Map<String, Object> parameters, Class<T> type);

    /**
     * Calls a function by GET that returns nothing.
     *
     * @param uri URI of the function.
     * @param parameters function parameters.
     */
    void invokeFunctionNoResult(String uri, Map<String, Object> parameters);

    /**
     * Calls an action that returns nothing.
     *
     * @param uri URI of the action.
     * @param parameters action parameters, sent as the JSON body.
     */
    void invokeActionNoResult(String uri, Map<String, Object> parameters);

    /**
     * Adds an HTTP header to the headers sent with each request.
     *
     * @param name header name.
     * @param value header value.
     * @return this manager.
     */
    ODataClientManager addHeader(String name, String value);

    /**
     * Creates a request bound to a URI and a result type, sharing this manager's session and headers.
     *
     * @param uri URI relative to the base URL.
     * @param t result type.
     * @return the request.
     */
    <T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> t);
}
