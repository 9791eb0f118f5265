/*
 * Unwraps OData verbose answers before Jackson binds them. The constructor fixes whether to read
 * the object under "d" or the array under "d"."results", and every read from a stream or string
 * goes through the override.
 */
package com.sap.sbo.odatathinclient;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;

/**
 * ObjectMapper for OData verbose JSON: unwraps {"d": {...}} for one result,
 * or {"d": {"results": [...]}} for a collection, and reads what is inside.
 */
public class VerboseCustomObjectMapper extends ObjectMapper {
    private final boolean resultCollection;

    /**
     * Creates new VerboseCustomObjectMapper.
     *
     * @param resultCollection true to read a collection, false to read one result.
     */
    public VerboseCustomObjectMapper(boolean resultCollection) {
        this.resultCollection = resultCollection;
    }

    // every readValue from a stream or string of Jackson 1.9 reads through here
    @Override
    protected Object _readMapAndClose(JsonParser jp, JavaType valueType) throws IOException {
        try {
            // With resultCollection true, {"d": {"results": [...]}} binds the array. The inner
            // read works on a tree node, so the unwrapping is applied only once, and the finally
            // block closes the parser even when binding throws.
            final JsonNode content = readTree(jp).get("d");
            return readValue(resultCollection ? content.get("results") : content, valueType);
        } finally {
            jp.close();
        }
    }
}
