package com.sap.sbo.odatathinclient.format;

/**
 * JSON format of the OData service's answers.
 */
public enum FormatType {
    /** Light JSON: an entity as a bare object, a collection as a bare array. */
    LIGHT_JSON,
    /** Verbose JSON: answers wrapped as {"d": ...}. */
    VERBOSE_JSON
}
