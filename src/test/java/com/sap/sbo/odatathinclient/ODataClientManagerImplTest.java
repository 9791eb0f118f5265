/*
 * Runs the client against ODataServiceStub over HTTPS and checks each manager call by the
 * entities, values and error statuses that come back. All tests share one service, so each test
 * works in its own entity set name (Session, Read, Query, Change, Calls, Verbose, Request) to keep
 * counts and filters apart. Every test logs in through logIn first, because the service refuses
 * every other call that lacks a live session cookie.
 */
package com.sap.sbo.odatathinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.sbo.odatathinclient.format.FormatType;

import example.ODataClientExample.Item;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import odataservice.ODataServiceStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ODataClientManagerImplTest {
    private static ODataServiceStub service;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system choose a free port, and getBaseUrl then reports the port actually
        // bound.
        service = new ODataServiceStub(0, "manager", "secret");
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * Reads its arguments as name, value pairs, e.g. ("EntitySet", "Calls") gives
     * {EntitySet=Calls}. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> parameters(Object... nameValues) {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put((String) nameValues[i], nameValues[i + 1]);
        }
        return parameters;
    }

    /**
     * Items come as pairs of set name and code. Quantity is 10 plus the pair's start index, so the
     * first item gets 10, the second 12 and the third 14, and each name is "Item " plus the code.
     * Verbose managers send the Accept header because the service wraps answers in "d" only when
     * Accept contains odata=verbose.
     */
    private static ODataClientManager logIn(FormatType formatType, String... items) {
        final ODataClientManager manager = new ODataClientManagerImpl(formatType, service.getBaseUrl());
        if (formatType == FormatType.VERBOSE_JSON) {
            manager.addHeader("Accept", "application/json;odata=verbose");
        }
        manager.invokeAction("Login", parameters("UserName", "manager", "Password", "secret"), String.class);
        for (int i = 0; i < items.length; i += 2) {
            manager.addEntity(items[i], new Item(items[i + 1], "Item " + items[i + 1], 10 + i));
        }
        return manager;
    }

    /**
     * Joins the codes with spaces and trims the end, so an empty list gives "".
     */
    private static String codes(List<Item> items) {
        final StringBuilder codes = new StringBuilder();
        for (Item item : items) {
            codes.append(item.Code).append(' ');
        }
        return codes.toString().trim();
    }

    /**
     * Only an ODataClientException is caught; any other exception escapes and fails the test as an
     * error.
     */
    private static void assertFails(int status, Runnable call) {
        try {
            call.run();
            fail("no ODataClientException");
        } catch (ODataClientException e) {
            assertEquals(status, e.getHttpStatus());
        }
    }

    @Test
    public void loginKeepsTheSessionUntilLogout() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON, "Session", "S1");
        assertEquals("S1", codes(manager.query("Session", Item.class)));
        // A second manager has no session cookie, so the same query is refused with 401.
        final ODataClientManager stranger = new ODataClientManagerImpl(FormatType.LIGHT_JSON, service.getBaseUrl());
        assertFails(401, () -> stranger.query("Session", Item.class));
        manager.invokeFunctionNoResult("Logout", null);
        assertFails(401, () -> manager.query("Session", Item.class));
        // Logout itself needs a live session, so a second logout is refused with 401.
        assertFails(401, () -> manager.invokeFunctionNoResult("Logout", null));
        final ODataClientManager again = logIn(FormatType.LIGHT_JSON);
        // The service handles Logout the same way whatever the HTTP method, so the action form
        // ends the session too.
        again.invokeActionNoResult("Logout", null);
        assertFails(401, () -> again.query("Session", Item.class));
    }

    @Test
    public void addEntityAndGetEntity() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON);
        final Item added = manager.addEntity("Read", new Item("R1", "Pen", 7));
        assertEquals("R1 Pen x7", added.toString());
        assertEquals("R1 Pen x7", manager.getEntity("Read('R1')", Item.class).toString());
        manager.addEntity("Read", new Item("R2", "Ink", 9));
        // Max picks the largest Quantity: R1 has 7 and R2 has 9, so R2 comes back.
        assertEquals("R2 Ink x9", manager.getEntity("Max",
                parameters("EntitySet", "Read", "Property", "Quantity"), Item.class).toString());
    }

    @Test
    public void queryWithAndWithoutParameters() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON, "Query", "Q1", "Query", "Q2", "Query", "Q3");
        assertEquals("Q1 Q2 Q3", codes(manager.query("Query", Item.class)));
        assertEquals("Q2", codes(manager.query("Query", parameters("$filter", "Name eq 'Item Q2'"), Item.class)));
        // Over Q1 Q2 Q3, skipping 1 and taking 1 leaves Q2; on the next line an Integer skip of 2
        // leaves only Q3.
        assertEquals("Q2", codes(manager.query("Query", parameters("$top", "1", "$skip", "1"), Item.class)));
        assertEquals("Q3", codes(manager.query("Query", parameters("$skip", 2), Item.class)));
    }

    @Test
    public void updateEntityAndDeleteEntity() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON, "Change", "C1", "Change", "C2");
        manager.updateEntity("Change('C1')", new Item("C1", "Renamed", 1));
        assertEquals("C1 Renamed x1", manager.getEntity("Change('C1')", Item.class).toString());
        manager.deleteEntity("Change('C2')");
        // After the delete, reading, deleting and replacing C2 all get 404, because the key no
        // longer exists.
        assertFails(404, () -> manager.getEntity("Change('C2')", Item.class));
        assertFails(404, () -> manager.deleteEntity("Change('C2')"));
        assertFails(404, () -> manager.updateEntity("Change('C2')", new Item("C2", "Gone", 1)));
    }

    @Test
    public void functionsAndActions() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON, "Calls", "F1", "Calls", "F2");
        final Map<String, Object> set = parameters("EntitySet", "Calls");
        assertEquals(Integer.valueOf(2), manager.invokeFunction("Count", set, Integer.class));
        // The service reads parameters from the query string and from a JSON body alike, so Count
        // gives 2 whichever way the lower-case "post" leads the manager to send them.
        assertEquals(Integer.valueOf(2), manager.invokeFunction("Count", set, Integer.class, "post"));
        assertEquals(Integer.valueOf(2), manager.invokeAction("Count", set, Integer.class));
        final Map<String, Object> max = parameters("EntitySet", "Calls", "Property", "Quantity");
        // F1 has Quantity 10 and F2 has 12, so Max gives F2.
        assertEquals("F2", manager.invokeFunction("Max", max, Item.class).Code);
        final Map<String, Object> find = parameters("EntitySet", "Calls", "Property", "Quantity", "Value", 10);
        // Find compares values as text, so the Integer 10 matches F1's Quantity "10" only.
        assertEquals("F1", codes(manager.invokeFunctionReturnList("Find", find, Item.class)));
        find.put("Value", 12);
        assertEquals("F2", codes(manager.invokeActionReturnList("Find", find, Item.class)));
        // Checks that a value containing an apostrophe still finds exactly the one item with that
        // name.
        manager.addEntity("Calls", new Item("F3", "Bob's pen", 1));
        assertEquals("F3", codes(manager.invokeFunctionReturnList("Find",
                parameters("EntitySet", "Calls", "Property", "Name", "Value", "Bob's pen"), Item.class)));
    }

    @Test
    public void verboseJsonThroughTheAcceptHeader() {
        // The cast is needed for removeHeader, which the interface does not declare.
        final ODataClientManagerImpl manager = (ODataClientManagerImpl) logIn(FormatType.VERBOSE_JSON, "Verbose", "V1");
        assertEquals("V1", codes(manager.query("Verbose", Item.class)));
        assertEquals("V1", manager.getEntity("Verbose('V1')", Item.class).Code);
        assertEquals(Integer.valueOf(1), manager.invokeFunction("Count", parameters("EntitySet", "Verbose"),
                Integer.class));
        manager.removeHeader("Accept");
        // Without the Accept header the service answers a bare object, and the test expects that
        // read to fail with status -1.
        assertFails(-1, () -> manager.getEntity("Verbose('V1')", Item.class));
    }

    @Test
    public void errorsReachTheCaller() throws Exception {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON);
        try {
            manager.getEntity("Errors('none')", Item.class);
            fail("no ODataClientException");
        } catch (ODataClientException e) {
            assertEquals(Arrays.asList(404, "NotFound", "No such entity"),
                    Arrays.asList(e.getHttpStatus(), e.getCode(), e.getMessage()));
        }
        final int closedPort;
        // Opens a socket on a free port, and try-with-resources closes it again, so the port is
        // known and nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final ODataClientManager absent = new ODataClientManagerImpl(FormatType.LIGHT_JSON,
                "https://localhost:" + closedPort);
        assertFails(-1, () -> absent.query("Errors", Item.class));
    }

    @Test
    public void requestSharesTheSession() {
        final ODataClientManager manager = logIn(FormatType.LIGHT_JSON, "Request", "T1", "Request", "T2");
        assertEquals("T2", codes(manager.createODataClientRequest("Request", Item.class)
                .setParameter("$filter", "Code eq 'T2'").getResultList()));
        // T1 has Quantity 10 and T2 has 12, so Max through getSingleResult gives T2.
        assertEquals("T2", manager.createODataClientRequest("Max", Item.class)
                .setParameter("EntitySet", "Request").setParameter("Property", "Quantity").getSingleResult().Code);
        // A fresh login gets its own session and adds T3 to the same Request set, which is then
        // read back through the verbose wrapping.
        final ODataClientManager verbose = logIn(FormatType.VERBOSE_JSON, "Request", "T3");
        assertEquals("T3", verbose.createODataClientRequest("Request('T3')", Item.class).getSingleResult().Code);
    }
}
