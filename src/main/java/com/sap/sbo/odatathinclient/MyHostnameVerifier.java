/*
 * Host-name check for HTTPS whose verify always returns true, whatever the name or session.
 */
package com.sap.sbo.odatathinclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, so that a service with a self-signed certificate can be reached.
 */
public class MyHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
