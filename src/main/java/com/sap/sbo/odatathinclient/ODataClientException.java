/*
 * Unchecked error for the manager's calls, so callers need no throws clause. It carries the
 * answer's HTTP status and the service's error code beside the message; the test expects status -1
 * when nothing listens on the port.
 */
package com.sap.sbo.odatathinclient;

/**
 * Error reported by ODataClientManager: the service's error, or a failure to reach it.
 */
public class ODataClientException extends RuntimeException {
    private final int httpStatus;
    private final String code;

    /**
     * Creates new ODataClientException.
     *
     * @param httpStatus HTTP status of the answer, -1 when there was none.
     * @param code error code from the service, "-1" when there was none.
     * @param message error message.
     */
    public ODataClientException(int httpStatus, String code, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return code;
    }
}
