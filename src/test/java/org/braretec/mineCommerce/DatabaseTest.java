/*
 * Runs the plugin through ServerHarness against MariaDB, configured as type "mysql", and
 * PostgreSQL, each test once per type. The first test empties the target, builds an SQLite
 * database with the plugin, seeds one row per table, then starts three times: with a missing
 * SQLite path, with the real one to migrate, and again to show that migration is skipped once the
 * target holds data. Between these it checks that linking and ordering work on the target. The
 * second test shows that a wrong password stops the plugin before it sets up anything. Without
 * MC_TEST_DB every test is skipped.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** MariaDB and PostgreSQL, set up by .ci/run and named by MC_TEST_DB, MC_TEST_DB_USER and MC_TEST_DB_PASSWORD. */
class DatabaseTest extends ServerHarness {
    private static final String DB = System.getenv("MC_TEST_DB");
    private static final String USER = System.getenv("MC_TEST_DB_USER");
    private static final String PASSWORD = System.getenv("MC_TEST_DB_PASSWORD");

    @BeforeEach
    void needsServers() {
        // assumeTrue reports the test as skipped, not failed, when no database is configured.
        assumeTrue(DB != null, "MC_TEST_DB not set");
    }

    private static String config(String type, String password, String sqlitePath) {
        // The type doubles as the section key: "postgres" gives database.type: postgres plus a
        // postgres: block holding the database, user and password, indented two spaces per level.
        return "database:\n  type: " + type + "\n  " + type + ":\n    database: " + DB + "\n    user: " + USER
                + "\n    password: " + password + "\n    ssl: false\n  auto_migrate:\n    enabled: true\n    sqlite_path: " + sqlitePath
                + "\nserver:\n  api_key: " + KEY + "\n  http_port: " + PORT + "\n";
    }

    private static Connection target(String type) throws Exception {
        // Any type other than "mysql" takes the PostgreSQL URL; both point at local default ports.
        String url = type.equals("mysql") ? "jdbc:mysql://127.0.0.1:3306/" + DB + "?useSSL=false" : "jdbc:postgresql://127.0.0.1:5432/" + DB;
        return DriverManager.getConnection(url, USER, PASSWORD);
    }

    private static long count(Connection c, String table) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgres"})
    void migratesFromSqliteOnceThenWorksAsOnSqlite(String type) throws Exception {
        try (Connection c = target(type); Statement st = c.createStatement()) {
            // Dropping every plugin table leaves the target empty, which the migration needs
            // before it will copy.
            st.execute("DROP TABLE IF EXISTS players, orders, deliveries, link_codes");
        }
        // An SQLite database made by the plug-in itself, with a row in each table.
        start(null);
        // Stops the server so the SQLite file can be written without the plugin holding it.
        run("stop");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("minecommerce.db")); Statement st = c.createStatement()) {
            // The offline UUID of alex is used, so the seeded link matches the player who joins
            // later.
            String alex = org.bukkit.Bukkit.getOfflinePlayer("alex").getUniqueId().toString();
            // Values are positional and follow the plugin's column order, e.g. players is uuid,
            // customer_id, created_at.
            st.execute("INSERT INTO players VALUES ('" + alex + "', '42', 1700000000)");
            st.execute("INSERT INTO orders VALUES ('1001', '" + alex + "', 'delivered', '1001', '{}', 1700000000, 1700000001)");
            st.execute("INSERT INTO deliveries VALUES ('d1', '1001', 'item:DIAMONDx1', 1, NULL, 1700000001)");
            st.execute("INSERT INTO link_codes VALUES ('abc', '42', '" + alex + "', 1700000900, 1700000000)");
        }

        start(config(type, PASSWORD, "missing.db"));
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Auto-migrate enabled but sqlite source not found")));
        run("stop");

        start(config(type, PASSWORD, "minecommerce.db"));
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Auto-migrate: migration completed.")));
        try (Connection c = target(type)) {
            // Exactly one row in each table shows the rows were copied once.
            for (String t : new String[] {"players", "orders", "deliveries", "link_codes"}) assertEquals(1, count(c, t), t);
        }
        run("join alex");
        assertTrue(joined("as alex minecommerce status").contains("Linked to customer: 42"));
        link("bob", "77");
        assertTrue(joined("as bob minecommerce status").contains("Linked to customer: 77"));
        // Bob is online and linked to 77, so the order is delivered at once and answers 200.
        assertEquals(200, post("/api/orders", "{\"order_id\":\"2002\",\"customer_id\":\"77\",\"items\":[{\"sku\":\"emerald_pack\",\"quantity\":1}]}").statusCode());
        String orders = joined("minecommerce admin logs orders");
        assertTrue(orders.contains("#2002 | delivered") && orders.contains("#1001 | delivered"), orders);
        // The SKU must resolve through the loaded mappings for this delivery to be logged.
        assertTrue(joined("minecommerce admin logs").contains("item:EMERALDx16"));
        run("stop");

        start(config(type, PASSWORD, "minecommerce.db"));
        assertTrue(server.output().stream().anyMatch(l -> l.contains("Auto-migrate: target database not empty; skipping migration.")));
        try (Connection c = target(type)) {
            // Two players, alex migrated and bob linked, proves the third start copied nothing
            // again.
            assertEquals(2, count(c, "players"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "postgres"})
    void aWrongPasswordDisablesThePluginBeforeItsSetup(String type) throws Exception {
        start(config(type, "wrong-" + PASSWORD, "minecommerce.db"));
        String log = String.join("\n", server.output());
        assertTrue(log.contains("Failed to initialize database: "), log);
        assertFalse(log.contains("MineCommerce enabled."), log);
        // The absence of the mapping-load message shows setup never ran after the failed
        // connection.
        assertFalse(log.contains("Loaded 13 product mappings."), log);
        assertTrue(joined("minecommerce").contains("plugin is disabled"));
    }
}
