/*
 * Implements ODataClientManager by issuing one HTTP request per call, each on a fresh
 * CustomHttpsConnection that shares this manager's cookie map and gets a copy of its headers. Each
 * call targets baseURL plus the URI, with an optional query string from getParameterString, and
 * writes a JSON body for PUT and POST. checkException then turns error statuses into
 * ODataClientException, and keepCookies merges returned session cookies into the shared map.
 * Responses are read by a Jackson mapper chosen by formatType and by whether a list is expected.
 * Every public method rethrows ODataClientException unchanged and wraps any other exception as
 * status -1 with code "-1".
 */
package com.sap.sbo.odatathinclient;

import com.sap.sbo.odatathinclient.format.FormatType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
* <h1>ODataClientManagerImpl implementation.</h1>
 * Difference between EntityManager and ODataClientManager is client is working over http(s)
 * tunnel and service operation is also available via function-import.
*/
public class ODataClientManagerImpl implements ODataClientManager {
    /**
     * Serialises every request body and parses error bodies; it is also the response mapper for
     * LIGHT_JSON.
     */
    private final ObjectMapper requestMapper = new ObjectMapper();
    private final ObjectMapper verboseListMapper;
    private final ObjectMapper verboseMapper;
    private final String baseURL;
    private final FormatType formatType;
    /**
     * Shared by reference with every connection this manager creates and with managers made by
     * createODataClientRequest, so all of them send and update the same session cookies.
     */
    private Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private final Map<String, String> headers;

    /**
  	* Creates new ODataClientManager.
   	*
   	* @param formatType FormatType type.
   	* @param baseURL base URL for connection.
  	*/
    public ODataClientManagerImpl(FormatType formatType, String baseURL) {
        headers = new HashMap<String, String>();
        // Example: a base of "svc/v1" becomes "svc/v1/", so an entity set "Items" resolves to
        // "svc/v1/Items".
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        this.baseURL = baseURL;

        // The two verbose mappers differ only in the boolean passed; getObjectMapper(true) picks
        // the first for list results.
        verboseListMapper = new VerboseCustomObjectMapper(true);
        verboseMapper = new VerboseCustomObjectMapper(false);
        // Unknown JSON properties are ignored on all three mappers, so extra server fields do not
        // fail deserialisation.
        requestMapper.configure(DeserializationConfig.Feature.
                FAIL_ON_UNKNOWN_PROPERTIES, false);
        verboseListMapper.configure(DeserializationConfig.Feature.
                FAIL_ON_UNKNOWN_PROPERTIES, false);
        verboseMapper.configure(DeserializationConfig.Feature.
                FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.formatType = formatType;
    }

    private ObjectMapper getObjectMapper(boolean resultCollection) {
        // LIGHT_JSON uses requestMapper for both lists and single values; any format other than
        // the two named falls through to verboseMapper.
        if (formatType == FormatType.LIGHT_JSON) {
            return requestMapper;
        } else if (formatType == FormatType.VERBOSE_JSON && resultCollection) {
            return verboseListMapper;
        } else {
            return verboseMapper;
        }
    }

    /**
     * Used for writing request bodies, which are never in the verbose form.
     */
    private ObjectMapper getObjectMapper() {
        return requestMapper;
    }

    /** {@inheritDoc} **/
    @Override
    public <T> void updateEntity(String entitySetName, T t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            OutputStream os = conn.open("PUT", baseURL + entitySetName);
            JsonGenerator jsonGenerator = getObjectMapper().getJsonFactory().
                    createJsonGenerator(os, JsonEncoding.UTF8);
            // The body goes into the stream returned by open; checkException afterwards reads the
            // status, which completes the request.
            jsonGenerator.writeObject(t);
            checkException(conn);
            keepCookies(conn);
        } catch (Exception e) {
            // The check compares exact classes, so only ODataClientException itself passes through
            // unchanged; anything else, including a subclass, becomes status -1 with the original
            // message.
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> void deleteEntity(String uri) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            // open returns no stream for DELETE; the request is sent when checkException reads the
            // status, and cookies from this response are not kept.
            conn.open("DELETE", baseURL + uri);
            checkException(conn);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> T addEntity(String entitySetName, T t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            OutputStream os = conn.open("POST", baseURL + entitySetName);
            JsonGenerator jsonGenerator = getObjectMapper().getJsonFactory().
                    createJsonGenerator(os, JsonEncoding.UTF8);
            jsonGenerator.writeObject(t);
            checkException(conn);
            keepCookies(conn);
            // The reply is read into the runtime class of the object sent, with the single-value
            // mapper, and the cast to T is unchecked.
            return (T) (getObjectMapper(false).readValue(conn.getResponse(), t.getClass()));

        } catch (Exception e) {

            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> List<T> query(String uri, Class<T> t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open("GET", baseURL + uri);
            final ObjectMapper mapper = getObjectMapper(true);
            checkException(conn);
            keepCookies(conn);
            // The body is read as List<t> using the collection mapper chosen above.
            return mapper.readValue(conn.getResponse(), mapper.getTypeFactory().
                    constructCollectionType(List.class, t));
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> List<T> query(String uri, Map<String, Object> parameters, Class<T> t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            // The "?" is appended even when parameters are null or empty, leaving a bare trailing
            // "?".
            conn.open("GET", baseURL + uri + "?"
                    + getParameterString(parameters));
            final ObjectMapper mapper = getObjectMapper(true);
            checkException(conn);
            keepCookies(conn);
            return mapper.readValue(conn.getResponse(), mapper.getTypeFactory().
                    constructCollectionType(
                    List.class
                    , t));

        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type) {
       return invokeFunction(uri, parameters, type, CustomHttpsConnection.HTTP_METHOD_GET);
    }

     /** {@inheritDoc} **/
    @Override
    public <T> T invokeFunction(String uri, Map<String, Object> parameters, Class<T> type, String httpMethod) {
       try {
            // Any method other than POST in any letter case, including null, is sent as GET; with
            // POST the parameters still travel in the query string and the body stream is not
            // used.
            final String method =  CustomHttpsConnection.HTTP_METHOD_POST.equalsIgnoreCase(httpMethod)?
                    CustomHttpsConnection.HTTP_METHOD_POST : CustomHttpsConnection.HTTP_METHOD_GET;
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open(method, baseURL + uri + "?" + getParameterString(parameters));
            checkException(conn);
            return getSingleResult(type, conn);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    private <T> T getSingleResult(Class<T> type,
            CustomHttpsConnection conn) throws IOException {
        final InputStream is = conn.getResponse();
        // The status is read again here; repeated reads return the same code, so this call is
        // harmless after an earlier check.
        checkException(conn);
        keepCookies(conn);
        // A class with a null class loader comes from the bootstrap loader, as JDK types such as
        // String or Integer do; those are read as a JSON object and the value of its first key is
        // returned, so {"value": 5} yields 5.
        if (!isSimpleType(type)) {
            return getObjectMapper(false).readValue(is, type);
        }
        final Map values = getObjectMapper(false).readValue(is, Map.class);
        // An empty object or a JSON null gives a null result instead of an exception.
        if (values == null || values.isEmpty()) {
            return null;
        }
        return (T) values.get(values.keySet().iterator().next());
    }

    private <T> List<T> getListResult(CustomHttpsConnection conn,
            Class<T> type) throws IOException {
        final InputStream is = conn.getResponse();
        checkException(conn);
        keepCookies(conn);
        final ObjectMapper mapper = getObjectMapper(true);
        return mapper.readValue(is, mapper.getTypeFactory().
                constructCollectionType(List.class, type));
    }

    /**
     * Statuses below 400 pass silently. 502 or -1 report an unreachable server. Any other status
     * of 400 or more is read from the error stream as ExternalError. Example: a 404 whose body
     * holds error code "X" and message value "Not found" becomes ODataClientException(404, "X",
     * "Not found").
     */
    private void checkException(CustomHttpsConnection conn) {
        final int status = conn.getHttpStatus();
        if (status == HttpURLConnection.HTTP_BAD_GATEWAY || status == -1) {
            throw new ODataClientException(status,
                    "-1", "Can't not access server, please check your address!");
        }
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                final ExternalError error = requestMapper.
                        readValue(conn.getErrorStream(), ExternalError.class);
                throw new ODataClientException(status,
                        error.getError().getCode(),
                        error.getError().getMessage().getValue());
            } catch (IOException e) {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> T invokeAction(String uri, Map<String, Object> parameters, Class<T> type) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            // Actions send their parameters as a JSON body, not in the query string.
            OutputStream os = conn.open("POST", baseURL + uri);
            JsonGenerator jsonGenerator = getObjectMapper().getJsonFactory().
                    createJsonGenerator(os, JsonEncoding.UTF8);
            jsonGenerator.writeObject(parameters);
            checkException(conn);
            return getSingleResult(type, conn);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> T getEntity(String uri, Class<T> t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open("GET", baseURL + uri);
            checkException(conn);
            // Unlike query, neither getEntity variant keeps cookies from the response.
            return getObjectMapper(false).readValue(conn.getResponse(), t);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> T getEntity(String uri, Map<String, Object> parameters, Class<T> t) {
        try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open("GET", baseURL + uri + "?"
                    + getParameterString(parameters));
            checkException(conn);
            return getObjectMapper(false).readValue(conn.getResponse(), t);

        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters,
            Class<T> type) {
       return invokeFunctionReturnList(uri, parameters, type, CustomHttpsConnection.HTTP_METHOD_GET);
    }

   /** {@inheritDoc} **/
    @Override
    public <T> List<T> invokeFunctionReturnList(String uri, Map<String, Object> parameters,
            Class<T> type, String httpMethod) {
       // The method is normalised outside the try, so a null httpMethod simply becomes GET.
       final String method =  CustomHttpsConnection.HTTP_METHOD_POST.equalsIgnoreCase(httpMethod)?
                    CustomHttpsConnection.HTTP_METHOD_POST : CustomHttpsConnection.HTTP_METHOD_GET;

       try {
            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open(method, baseURL + uri + "?"
                    + getParameterString(parameters));
            // getListResult performs the status check and cookie merge before parsing.
            return getListResult(conn, type);

        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

   /** {@inheritDoc} **/
    @Override
    public <T> List<T> invokeActionReturnList(String uri, Map<String, Object> parameters,
            Class<T> type) {
        try {

            final CustomHttpsConnection conn = getCustomHttpsConnection();
            OutputStream os = conn.open("POST", baseURL + uri);
            JsonGenerator jsonGenerator = requestMapper.getJsonFactory().
                    createJsonGenerator(os, JsonEncoding.UTF8);
            jsonGenerator.writeObject(parameters);
            // No separate status check is made here because getListResult reads the status before
            // parsing.
            return getListResult(conn, type);

        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void invokeFunctionNoResult(String uri, Map<String, Object> parameters) {
        try {

            final CustomHttpsConnection conn = getCustomHttpsConnection();
            conn.open("GET", baseURL + uri + "?"
                    + getParameterString(parameters));
            checkException(conn);
            keepCookies(conn);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /**
     * Builds "key=value" pairs joined by "&". Keys not starting with "$" get String values with
     * quotes doubled, URL-encoded and wrapped in quotes, and Double values quoted; "$" keys get
     * String values URL-encoded without quotes; other Numbers and Booleans are appended as is.
     * Example: name="O'Neil" gives name='O%27%27Neil', $filter="a eq 1" gives $filter=a+eq+1,
     * count=3 gives count=3, price=2.5 gives price='2.5'. A null value or any other type leaves
     * "key=" with nothing after it.
     */
    private String getParameterString(Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }

        final StringBuffer params = new StringBuffer();
        final Iterator<Map.Entry<String, Object>> iter =
                parameters.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Object> element = iter.next();
            params.append(element.getKey());
            final boolean sysKey = element.getKey().startsWith("$");
            params.append("=");

            if (!sysKey && element.getValue() instanceof String) {
                params.append("'"
                        + encodeURL(((String) element.getValue()).replace("'", "''"))
                        + "'");
            } else if (sysKey && element.getValue() instanceof String) {
                params.append(encodeURL(
                        (String) element.getValue()));
            } else if (!sysKey && element.getValue() instanceof Double) {
                params.append("'"
                        + element.getValue()
                        + "'");
            } else if (element.getValue() instanceof Number || element.getValue() instanceof Boolean) {
                params.append(element.getValue());
            }

            params.append("&");
        }

        // Every entry appends a trailing "&", so the last one is removed; for a non-empty map the
        // buffer is never empty here.
        if (params.length() > 0) {
            params.deleteCharAt(params.length() - 1);
        }
        return params.toString();
    }

    private static String encodeURL(String strUrl) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // reached in practice.
            return URLEncoder.encode(strUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void invokeActionNoResult(String uri, Map<String, Object> parameters) {
        try {

            final CustomHttpsConnection conn = getCustomHttpsConnection();
            OutputStream os = conn.open("POST", baseURL + uri);
            JsonGenerator jsonGenerator = requestMapper.getJsonFactory().
                    createJsonGenerator(os, JsonEncoding.UTF8);
            jsonGenerator.writeObject(parameters);
            checkException(conn);
            keepCookies(conn);
        } catch (Exception e) {
            if (e.getClass() == ODataClientException.class) {
                throw (ODataClientException) e;
            } else {
                throw new ODataClientException(-1,
                        "-1", e.getMessage());
            }
        }
    }

    /**
     * Each request gets a new connection object, whose constructor installs the JVM-wide SSL
     * defaults again. Headers are copied at this moment, while the cookie map is passed by
     * reference.
     */
    private CustomHttpsConnection getCustomHttpsConnection() {
        final CustomHttpsConnection conn = new CustomHttpsConnection(cookies);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.addHeader(entry.getKey(), entry.getValue());
        }
        return conn;
    }

    /** {@inheritDoc} **/
    @Override
    public ODataClientManager addHeader(String name, String value) {
        // Returns this so header calls can be chained; the change applies to connections created
        // afterwards.
        headers.put(name, value);
        return this;
    }

    /**
     * Removes an HTTP header from the headers sent with each request.
     */
    public ODataClientManager removeHeader(String name) {
        headers.remove(name);
        return this;
    }

    private boolean isSimpleType(Class<?> type) {
        // A null class loader marks bootstrap-loaded classes, which drives the single-value
        // unwrapping in getSingleResult.
        return type.getClassLoader() == null;
    }

    /**
  	* Keep cookies from the CustomHttpsConnection for continuing session.
  	*/
    private synchronized void keepCookies(CustomHttpsConnection connection) {
        // Values from the response overwrite existing cookies of the same name. The lock is per
        // manager, but managers created by createODataClientRequest share the map, so concurrent
        // puts rely on ConcurrentHashMap.
        for (Map.Entry<String, String> cookie : connection.getCookies().entrySet()) {
            cookies.put(cookie.getKey(), cookie.getValue());
        }
    }

    /** {@inheritDoc} **/
    @Override
    public synchronized <T> ODataClientRequest<T> createODataClientRequest(String uri, Class<T> t) {
        // The child manager shares this cookie map, so a session cookie obtained by either is used
        // by both. Headers are copied, so later addHeader or removeHeader calls on one do not
        // affect the other.
        final ODataClientManagerImpl ocm = new ODataClientManagerImpl(formatType, baseURL);
        ocm.cookies = cookies;
        ocm.headers.putAll(headers);
        return new ODataClientRequestImpl(ocm, uri, t);
    }
}
