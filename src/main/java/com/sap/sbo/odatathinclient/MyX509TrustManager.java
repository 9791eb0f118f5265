/*
 * Trust manager whose check methods have empty bodies and so never throw, which is how an
 * X509TrustManager accepts a chain; getAcceptedIssuers names no issuer.
 */
package com.sap.sbo.odatathinclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate, so that a service with a self-signed certificate can be reached.
 */
public class MyX509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
