/*
 * Walks one session through the client against a service named on the command line: it logs in,
 * adds two items, reads one back, lists the set, replaces one item, deletes the other, counts what
 * is left and logs out. Each result is printed through Item.toString, which gives code, name and
 * quantity, e.g. "A1 Pen x10".
 */
package example;

import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerImpl;
import com.sap.sbo.odatathinclient.format.FormatType;

import java.util.HashMap;
import java.util.Map;

/**
 * Short example of the client: ODataClientExample <baseURL> <user> <password>
 */
public class ODataClientExample {
    /** An entity of the set "Items"; its first property is its key. */
    public static class Item {
        public String Code;
        public String Name;
        public int Quantity;

        /**
         * Jackson needs this no-argument constructor to create Item objects when it reads answers.
         */
        public Item() {
        }

        public Item(String code, String name, int quantity) {
            Code = code;
            Name = name;
            Quantity = quantity;
        }

        @Override
        public String toString() {
            return Code + " " + Name + " x" + Quantity;
        }
    }

    public static void main(String[] args) {
        // All three arguments are required; with fewer, an ArrayIndexOutOfBoundsException ends the
        // run before any request is sent.
        final ODataClientManager manager = new ODataClientManagerImpl(FormatType.LIGHT_JSON, args[0]);
        final Map<String, Object> login = new HashMap<String, Object>();
        login.put("UserName", args[1]);
        login.put("Password", args[2]);
        // Login has to come first because the later calls need its session; the test shows that
        // calls without a session fail with status 401.
        System.out.println("Login: session " + manager.invokeAction("Login", login, String.class));
        System.out.println("Added: " + manager.addEntity("Items", new Item("A1", "Pen", 10)));
        System.out.println("Added: " + manager.addEntity("Items", new Item("A2", "Ink", 3)));
        System.out.println("Read: " + manager.getEntity("Items('A1')", Item.class));
        System.out.println("Query: " + manager.query("Items", Item.class));
        // The whole entity is sent, so Name must be given again even though only Quantity changes,
        // from 10 to 12.
        manager.updateEntity("Items('A1')", new Item("A1", "Pen", 12));
        System.out.println("Updated: " + manager.getEntity("Items('A1')", Item.class));
        manager.deleteEntity("Items('A2')");
        System.out.println("Deleted A2, left: " + manager.query("Items", Item.class));
        final Map<String, Object> count = new HashMap<String, Object>();
        count.put("EntitySet", "Items");
        System.out.println("Count: " + manager.invokeFunction("Count", count, Integer.class));
        manager.invokeFunctionNoResult("Logout", null);
        System.out.println("Logged out");
    }
}
