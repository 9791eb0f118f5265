/*
 * Parsed form of an OData error answer. Error and Message mirror the two nested objects, so a
 * caller reads the code through getError().getCode() and the text through
 * getError().getMessage().getValue().
 */
package com.sap.sbo.odatathinclient;

/**
 * OData error body: {"error": {"code": "...", "message": {"lang": "...", "value": "..."}}}.
 * Jackson fills each field through its getter.
 */
public class ExternalError {
    private Error error;

    public Error getError() {
        return error;
    }

    /** The error's code and message. */
    public static class Error {
        private String code;
        private Message message;

        public String getCode() {
            return code;
        }

        public Message getMessage() {
            return message;
        }
    }

    /** The error's message text. */
    public static class Message {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
