package com.sap.sbo.odatathinclient;

/**
 * OData error body: {"error": {"code": "...", "message": {"lang": "...", "value": "..."}}}.
 */
public class ExternalError {
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /** The error's code and message. */
    public static class Error {
        private String code;
        private Message message;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }
    }

    /** The error's message text. */
    public static class Message {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
