/*
 * Sends one JSON HTTP(S) request at a time over a single HttpURLConnection, attaching a cookie map
 * shared with the caller plus any extra headers, and exposes the status, body, error body, headers
 * and first Set-Cookie value of the reply. The constructor installs a JVM-wide default SSL socket
 * factory and hostname verifier built from MyX509TrustManager and MyHostnameVerifier. Callers must
 * call open first and write any body to the returned stream. Only then should they read
 * getHttpStatus, getResponse, getErrorStream, getHeader or getCookies, which all act on that same
 * connection. Calling open again discards the previous connection.
 */
package com.sap.sbo.odatathinclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
* <h1>Custom http(s) connection handler</h1>
* <p> This class provides a simply http(s) tunneling services used by ODataClient.
*/
public class CustomHttpsConnection {
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * Held by reference and read on every open, so cookies the owner adds between requests are
     * sent on the next one.
     */
    private final Map<String, String> cookies;
    private HttpURLConnection connection;
    private final HostnameVerifier myVerifier;
    private final X509TrustManager myTrustManager;

   /**
    * Applied in open after Accept and Content-Type, so an entry with either of those names
    * replaces the JSON default.
    */
   private Map<String, String> headers = new HashMap<String, String>();
    /**
  	* Creates new CustomHttpsConnection.
   	*
   	* @param cookies Cookies for the connection.
  	*/
    public CustomHttpsConnection(Map<String, String> cookies) {
        this.cookies = cookies;
        myVerifier = new MyHostnameVerifier();
        myTrustManager = new MyX509TrustManager();
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is offered; only the trust
            // side is customised.
            sslContext.init(null, new X509TrustManager[]{myTrustManager}, new SecureRandom());
        } catch (GeneralSecurityException gse) {

        }
        // If getInstance or init throws, sslContext stays null and the existing default factory is
        // left untouched, while the hostname verifier below is still replaced.
        if (sslContext != null) {
            // These static setters change the defaults for every HttpsURLConnection the JVM opens
            // afterwards, not only for this object's connections.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
    }

    /**
  	* Returns HTTP code from the ODCB.
   	*
   	* @return  HTTP code from the ODCB.
  	*/
    public int getHttpStatus() {
        try {
            // getResponseCode sends the request if it has not gone out yet, so this is where a GET
            // or DELETE actually reaches the server; an IOException becomes -1, which the manager
            // treats as an unreachable server.
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
  	* Disconnect this connection.
   	*
   	* @return  always true
  	*/
    public boolean disconnect() {
        if (connection != null) {
            connection.disconnect();
            // Clearing the field makes getHeader and getResponse return null until the next open.
            connection = null;
        }
        return true;
    }

    /**
  	* Open new connection to <i>url</i>.
   	*
   	* @param method HTTP method.
   	* @param url URL for the connection.
   	*/
    public OutputStream open(String method, String url) throws IOException {
        // The URL is parsed before the old connection is dropped, so a malformed URL throws and
        // leaves the previous connection usable.
        final URL aUrl = new URL(url);
        disconnect();
        connection = (HttpURLConnection) aUrl.openConnection();

        // Example: cookies {a=1, b=2} produce "a=1; b=2", with the pair order given by the map's
        // iteration; an empty map sends no Cookie header.
        StringBuffer cookieString = new StringBuffer();
        final Iterator<Map.Entry<String, String>> it =
                cookies.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> aCookie = it.next();
            cookieString.append(aCookie.getKey());
            cookieString.append("=");
            cookieString.append(aCookie.getValue());
            if (it.hasNext()) {
                cookieString.append("; ");
            }
        }

        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");

        if (cookieString.length() > 0) {
            connection.setRequestProperty("Cookie",
                    cookieString.toString());
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        connection.setUseCaches(false);
        // Output is enabled for every method, including GET and DELETE.
        connection.setDoOutput(true);
        // HttpURLConnection accepts only its standard method names here and throws
        // ProtocolException for others.
        connection.setRequestMethod(method);
         // Only POST and PUT get a body stream, and getOutputStream already connects; for other
         // methods null is returned and the request is sent when the status or body is first read.
         if(HTTP_METHOD_POST.equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            return connection.getOutputStream();
        } else {
            return null;
        }
    }

    /**
  	* Returns ErrorStream from underlying connection.
   	* @return InputStream representing Error stream.
  	*/
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    /**
  	* Returns cookies from underlying connection.
   	* @return Map representing cookies    .
  	*/
    public Map<String, String> getCookies() {
        final Map<String, String> cookies = new HashMap<String, String>();
        // When several Set-Cookie headers arrive, getHeaderField returns only the last one, so at
        // most one cookie is kept per response.
        final String aSetcookie = connection.getHeaderField("Set-Cookie");

        if (aSetcookie != null) {
            // Only the first name=value pair is used and attributes are dropped; example:
            // "SID=ab=c; path=/" gives key "SID" and value "ab=c" because the split is limited to
            // 2.
            String[] setcookies = aSetcookie.split(";");
            setcookies = setcookies[0].split("=", 2);

            if (!"path".equals(setcookies[0])) {
                cookies.put(setcookies[0], setcookies[1]);
            }
        }
        return cookies;
    }

  /**
  	* Returns header's field
   	* @return String representing header.
  	*/
    public String getHeader(String field) {
        if (connection==null) return null;
        return connection.getHeaderField(field);
    }

    /**
  	* Returns input response from ODCB.
   	* @return InputStream 
  	*/
    public InputStream getResponse() {
        InputStream input = null;

        if (connection != null) {
            try {
                // getInputStream throws for statuses of 400 and above, so the result is null then
                // and the error body must be read through getErrorStream.
                input = connection.getInputStream();
            } catch (IOException e) {

            }
        }
        return input;
    }

    /**
  	* Add HTTP header for the connection.
   	* @param header Header name.
     * @param value Header value.
  	*/
    public void addHeader(String header, String value) {
        // Takes effect at the next open; a connection already opened keeps the headers it was
        // given.
        headers.put(header, value);
    }

    /**
  	* Remove HTTP header from underlying connection.
   	* @param header Header name.
  	*/
    public void removeHeader(String header) {
        headers.remove(header);
    }
}
