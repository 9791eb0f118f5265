/*
 * Stand-in for an OData service, not the real one: the service that the client talks to can't be
 * had here. A small HTTPS server on the JDK's com.sun.net.httpserver, with a self-signed certificate
 * made at start by the JDK's keytool. It keeps sessions and entity sets in memory and computes every
 * answer from what it was sent. Usage: ODataServiceStub <port> <user> <password>
 */
package odataservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.IntNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

public class ODataServiceStub implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private final String user;
    private final String password;
    private final Set<String> sessions = new HashSet<String>();
    // entity set name -> key (the entity's first property) -> entity; the server runs one handler at a time
    private final Map<String, Map<String, JsonNode>> sets = new HashMap<String, Map<String, JsonNode>>();
    private final HttpsServer server;

    /** Thrown by a request's handling: answered as an OData error. */
    private static class Fault extends Exception {
        private final int status;
        private final String code;

        Fault(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public ODataServiceStub(int port, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        final String keystore = Files.createTempDirectory("odata-stub").resolve("stub.p12").toString();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore,
                "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new ODataServiceStub(Integer.parseInt(args[0]), args[1], args[2]).getBaseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            final byte[] content = exchange.getRequestBody().readAllBytes();
            final JsonNode body = content.length == 0 ? null : MAPPER.readTree(content);
            final boolean verbose = String.valueOf(exchange.getRequestHeaders().getFirst("Accept"))
                    .contains("odata=verbose");
            final Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery(), body);
            String name = exchange.getRequestURI().getPath().substring(1);
            String key = null;
            // Everything between the parentheses is taken as one key. OData also allows composite
            // keys such as (A='x',B='y'), which this code does not split.
            if (name.endsWith(")") && name.indexOf('(') > 0) {
                key = unquote(name.substring(name.indexOf('(') + 1, name.length() - 1));
                name = name.substring(0, name.indexOf('('));
            }
            if (name.equals("Login")) {
                if (!user.equals(params.get("UserName")) || !password.equals(params.get("Password"))) {
                    throw new Fault(401, "Unauthorized", "Wrong user name or password");
                }
                final byte[] random = new byte[16];
                RANDOM.nextBytes(random);
                final String id = Base64.getEncoder().encodeToString(random);
                sessions.add(id);
                exchange.getResponseHeaders().set("Set-Cookie", "SESSIONID=" + id + "; path=/");
                send(exchange, 200, entity(wrap("SessionId", TextNode.valueOf(id)), verbose));
                return;
            }
            final String session = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
            if (!sessions.contains(session)) {
                throw new Fault(401, "Unauthorized", "No live session: log in first");
            }
            if (name.equals("Logout")) {
                sessions.remove(session);
                send(exchange, 204, null);
            } else if (name.equals("Count")) {
                final IntNode count = IntNode.valueOf(entitySet(params.get("EntitySet")).size());
                send(exchange, 200, verbose ? wrap("d", wrap(name, count)) : wrap("value", count));
            } else if (name.equals("Find")) {
                send(exchange, 200, collection(matching(entitySet(params.get("EntitySet")).values(),
                        params.get("Property"), params.get("Value")), verbose));
            } else if (name.equals("Max")) {
                final String property = params.get("Property");
                JsonNode max = null;
                for (JsonNode candidate : entitySet(params.get("EntitySet")).values()) {
                    final JsonNode value = candidate.get(property);
                    if (value != null && value.isNumber()
                            && (max == null || value.asDouble() > max.get(property).asDouble())) {
                        max = candidate;
                    }
                }
                send(exchange, 200, entity(found(max), verbose));
            } else {
                entitySetRequest(exchange, exchange.getRequestMethod(), entitySet(name), key, params, body, verbose);
            }
        } catch (Fault fault) {
            final ObjectNode message = wrap("lang", TextNode.valueOf("en-us"));
            message.put("value", fault.getMessage());
            final ObjectNode error = wrap("code", TextNode.valueOf(fault.code));
            error.put("message", message);
            send(exchange, fault.status, wrap("error", error));
        }
    }

    private void entitySetRequest(HttpExchange exchange, String method, Map<String, JsonNode> set, String key,
            Map<String, String> params, JsonNode body, boolean verbose) throws IOException, Fault {
        if (method.equals("GET") && key == null) {
            List<JsonNode> result = new ArrayList<JsonNode>(set.values());
            final String filter = params.get("$filter");
            if (filter != null) {
                // Only a single "Property eq value" condition is understood, and it is compared as
                // text. OData $filter also defines operators such as ne, gt and lt and joins
                // conditions with and/or, which this code does not parse.
                final String[] condition = filter.split(" eq ", 2);
                result = matching(result, condition[0].trim(), unquote(condition[1].trim()));
            }
            final int skip = Math.min(result.size(), Integer.parseInt(params.getOrDefault("$skip", "0")));
            final int top = Integer.parseInt(params.getOrDefault("$top", String.valueOf(result.size())));
            send(exchange, 200, collection(result.subList(skip, Math.min(result.size(), skip + top)), verbose));
        } else if (method.equals("GET")) {
            send(exchange, 200, entity(found(set.get(key)), verbose));
        } else if (method.equals("POST") && key == null) {
            set.put(body.getElements().next().asText(), body);
            send(exchange, 201, entity(body, verbose));
        } else if (method.equals("PUT")) {
            final String target = key != null ? key : body.getElements().next().asText();
            found(set.get(target));
            set.put(target, body);
            send(exchange, 204, null);
        } else if (method.equals("DELETE")) {
            found(set.remove(key));
            send(exchange, 204, null);
        } else {
            // PATCH and MERGE, which OData services accept for partial updates, get 405 here; only
            // PUT replaces an entity.
            throw new Fault(405, "MethodNotAllowed", method + " is not served");
        }
    }

    private Map<String, JsonNode> entitySet(String name) {
        if (!sets.containsKey(name)) {
            sets.put(name, new LinkedHashMap<String, JsonNode>());
        }
        return sets.get(name);
    }

    private static List<JsonNode> matching(Iterable<JsonNode> entities, String property, String value) {
        final List<JsonNode> result = new ArrayList<JsonNode>();
        for (JsonNode entity : entities) {
            if (entity.get(property) != null && entity.get(property).asText().equals(value)) {
                result.add(entity);
            }
        }
        return result;
    }

    private static JsonNode found(JsonNode entity) throws Fault {
        if (entity == null) {
            throw new Fault(404, "NotFound", "No such entity");
        }
        return entity;
    }

    private static Map<String, String> parameters(String query, JsonNode body) {
        final Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(decode(nameValue[0]), unquote(decode(nameValue[1])));
            }
        }
        if (body != null && body.isObject()) {
            final Iterator<Map.Entry<String, JsonNode>> fields = body.getFields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> field = fields.next();
                params.put(field.getKey(), field.getValue().asText());
            }
        }
        return params;
    }

    private static String sessionId(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            if (cookie.trim().startsWith("SESSIONID=")) {
                return cookie.trim().substring("SESSIONID=".length());
            }
        }
        return null;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String unquote(String text) {
        return text.matches("'([^']|'')*'") ? text.substring(1, text.length() - 1).replace("''", "'") : text;
    }

    private static ObjectNode wrap(String name, JsonNode value) {
        final ObjectNode object = MAPPER.createObjectNode();
        object.put(name, value);
        return object;
    }

    private static JsonNode entity(JsonNode entity, boolean verbose) {
        return verbose ? wrap("d", entity) : entity;
    }

    private static JsonNode collection(List<JsonNode> entities, boolean verbose) {
        final ArrayNode array = MAPPER.createArrayNode();
        array.addAll(entities);
        return verbose ? wrap("d", wrap("results", array)) : array;
    }

    private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            final byte[] bytes = MAPPER.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
