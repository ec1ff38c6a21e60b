/*
 * Opens one shared JDBC connection to SQLite, MySQL or PostgreSQL, chosen by the plugin config,
 * and creates the four tables players, orders, deliveries and link_codes. It can also copy those
 * tables from an SQLite file into an empty server database. init must run first: it connects, then
 * creates the schema, then runs the optional copy, because the copy's emptiness check queries the
 * new tables. The connection has auto-commit off, so every writer that uses getConnection must
 * commit itself. close commits pending work and then closes.
 */
package org.braretec.mineCommerce.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseManager {

    /**
     * Supplies the config, the data folder used to resolve relative SQLite paths, and the logger.
     */
    private final JavaPlugin plugin;

    private final Logger logger;

    /**
     * Stays null until one of the connect methods runs during init. After connecting, auto-commit
     * is always false.
     */
    private Connection connection;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Copies only when auto_migrate.enabled is true, the target type is mysql, postgres or
     * postgresql, and auto_migrate.from is sqlite. A target of "sqlite", or any unknown type that
     * init sent to SQLite, returns at the first check. Errors are logged and rolled back, never
     * thrown, so init still succeeds.
     */
    private void runAutoMigrationIfConfigured(String targetType) {
        try {
            boolean enabled = plugin.getConfig().getBoolean("database.auto_migrate.enabled", false);
            // Lower-casing lets "SQLite" match the "sqlite" check below.
            String from = plugin.getConfig().getString("database.auto_migrate.from", "").toLowerCase();
            if (!enabled || !(targetType.equalsIgnoreCase("mysql") || targetType.equalsIgnoreCase("postgres") || targetType.equalsIgnoreCase("postgresql"))) {
                return;
            }
            if (!from.equals("sqlite")) {
                return;
            }
            // Determine source SQLite path
            String configured = plugin.getConfig().getString("database.auto_migrate.sqlite_path",
                    plugin.getConfig().getString("database.sqlite.path", "minecommerce.db"));
            // The source path falls back to database.sqlite.path and then to "minecommerce.db". A
            // relative path such as "minecommerce.db" resolves to that name inside the plugin data
            // folder.
            File dbFile = new File(configured);
            if (!dbFile.isAbsolute()) {
                dbFile = new File(plugin.getDataFolder(), configured);
            }
            if (!dbFile.exists()) {
                logger.warning("Auto-migrate enabled but sqlite source not found: " + dbFile.getAbsolutePath());
                return;
            }
            // Only migrate if target is empty
            if (!isTargetEmpty(connection)) {
                logger.info("Auto-migrate: target database not empty; skipping migration.");
                return;
            }
            logger.info("Auto-migrate: importing data from SQLite " + dbFile.getAbsolutePath());
            String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            // Loads the SQLite driver class so DriverManager can find it. If the class is missing,
            // getConnection below throws instead and the outer catch logs it.
            try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}
            // The source connection is closed by try-with-resources. It is only read from.
            try (Connection src = DriverManager.getConnection(jdbcUrl)) {
                src.setAutoCommit(false);
                // Copy each table
                copyAllTables(src, connection);
                // All copied rows share the target's open transaction, so this single commit
                // publishes them together.
                connection.commit();
                logger.info("Auto-migrate: migration completed.");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Auto-migrate failed", e);
            // Discards rows already inserted before the failure. A failing rollback is ignored.
            try { connection.rollback(); } catch (SQLException ignored) {}
        }
    }

    /**
     * True only when all four tables have zero rows. The && stops at the first non-empty table.
     */
    private boolean isTargetEmpty(Connection dst) throws SQLException {
        return count(dst, "players") == 0 && count(dst, "orders") == 0 && count(dst, "deliveries") == 0 && count(dst, "link_codes") == 0;
    }

    /**
     * Returns 0 if the query yields no row.
     */
    private long count(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Copies in this fixed order. The schema declares no foreign keys, so the database does not
     * enforce it.
     */
    private void copyAllTables(Connection src, Connection dst) throws SQLException {
        copyPlayers(src, dst);
        copyOrders(src, dst);
        copyDeliveries(src, dst);
        copyLinkCodes(src, dst);
    }


    /**
     * Throws SQLException if connecting or creating the schema fails. An unrecognised
     * database.type logs a warning and uses SQLite, but the original string is still passed to the
     * copy step.
     */
    public void init() throws SQLException {
        String type = plugin.getConfig().getString("database.type", "sqlite");
        switch (type.toLowerCase()) {
            case "sqlite" -> connectSqlite();
            case "mysql" -> connectMySql();
            case "postgres", "postgresql" -> connectPostgres();
            default -> {
                logger.warning("Unknown database.type '" + type + "', defaulting to sqlite");
                connectSqlite();
            }
        }
        migrate();
        runAutoMigrationIfConfigured(type);
    }

    /**
     * Sets WAL journal mode and synchronous=NORMAL. A failure is only logged, and the connection
     * stays usable.
     */
    private void applyPragmas() {
        try (Statement st = connection.createStatement()) {
            // Performance pragmas; safe defaults for SQLite
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to apply SQLite pragmas", e);
        }
    }

    private void connectSqlite() throws SQLException {
        String configured = plugin.getConfig().getString("database.sqlite.path", "minecommerce.db");
        File dbFile = new File(configured);
        if (!dbFile.isAbsolute()) {
            dbFile = new File(plugin.getDataFolder(), configured);
        }
        // Creates missing parent directories so SQLite can create the database file there. The
        // mkdirs result is ignored.
        File parent = dbFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        String jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
// Ensure driver is loaded
        try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}
        logger.info("Connecting to SQLite at " + dbFile.getAbsolutePath());
        connection = DriverManager.getConnection(jdbcUrl);
// Autocommit true just to apply PRAGMAs, then set false for transactional writes
        connection.setAutoCommit(true);
        applyPragmas();
        // From here on, every write on this connection needs an explicit commit.
        connection.setAutoCommit(false);
    }


    private void connectMySql() throws SQLException {
        String host = plugin.getConfig().getString("database.mysql.host", "127.0.0.1");
        int port = plugin.getConfig().getInt("database.mysql.port", 3306);
        String db = plugin.getConfig().getString("database.mysql.database", "minecommerce");
        String user = plugin.getConfig().getString("database.mysql.user", "minecommerce");
        String pass = plugin.getConfig().getString("database.mysql.password", "");
        boolean ssl = plugin.getConfig().getBoolean("database.mysql.ssl", true);
        String jdbcUrl = String.format("jdbc:mysql://%s:%d/%s?useSSL=%s&serverTimezone=UTC", host, port, db, ssl);
        // The log line omits the user and password.
        logger.info("Connecting to MySQL at " + host + ":" + port + "/" + db);
        connection = DriverManager.getConnection(jdbcUrl, user, pass);
        connection.setAutoCommit(false);
    }

    private void connectPostgres() throws SQLException {
        String host = plugin.getConfig().getString("database.postgres.host", "127.0.0.1");
        int port = plugin.getConfig().getInt("database.postgres.port", 5432);
        String db = plugin.getConfig().getString("database.postgres.database", "minecommerce");
        String user = plugin.getConfig().getString("database.postgres.user", "minecommerce");
        String pass = plugin.getConfig().getString("database.postgres.password", "");
        boolean ssl = plugin.getConfig().getBoolean("database.postgres.ssl", true);
        String jdbcUrl = String.format("jdbc:postgresql://%s:%d/%s?ssl=%s", host, port, db, ssl);
        logger.info("Connecting to Postgres at " + host + ":" + port + "/" + db);
        connection = DriverManager.getConnection(jdbcUrl, user, pass);
        connection.setAutoCommit(false);
    }

    /**
     * Runs on every start. IF NOT EXISTS keeps existing tables and their rows, and it never alters
     * an existing table's columns. On failure it rolls back and rethrows, which aborts init.
     */
    private void migrate() throws SQLException {
// Keep schema compatible across dialects
        String createPlayers = "CREATE TABLE IF NOT EXISTS players (uuid VARCHAR(36) PRIMARY KEY, customer_id VARCHAR(128), created_at BIGINT NOT NULL)";
        // The UNIQUE idempotency_key makes the database reject a second order that reuses a key.
        // Multiple NULL keys are left to the dialect.
        String createOrders = "CREATE TABLE IF NOT EXISTS orders (id VARCHAR(64) PRIMARY KEY, player_uuid VARCHAR(36), status VARCHAR(32) NOT NULL, idempotency_key VARCHAR(128) UNIQUE, payload TEXT, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL)";
        // success holds 1 or 0, as written by the delivery logger.
        String createDeliveries = "CREATE TABLE IF NOT EXISTS deliveries (id VARCHAR(64) PRIMARY KEY, order_id VARCHAR(64) NOT NULL, action VARCHAR(64) NOT NULL, success INTEGER NOT NULL, message TEXT, created_at BIGINT NOT NULL)";
        String createLinkCodes = "CREATE TABLE IF NOT EXISTS link_codes (code_hash VARCHAR(64) PRIMARY KEY, customer_id VARCHAR(128), uuid VARCHAR(36), expires_at BIGINT NOT NULL, created_at BIGINT NOT NULL)";
        try (Statement st = connection.createStatement()) {
            st.execute(createPlayers);
            st.execute(createOrders);
            st.execute(createDeliveries);
            st.execute(createLinkCodes);
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }


    /**
     * Streams every source row and inserts it individually. A row whose insert throws, such as a
     * duplicate uuid, is silently skipped and copying continues. A NULL created_at reads as 0
     * through getLong.
     */
    private void copyPlayers(Connection src, Connection dst) throws SQLException {
        try (Statement st = src.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, customer_id, created_at FROM players");
             PreparedStatement ins = dst.prepareStatement("INSERT INTO players (uuid, customer_id, created_at) VALUES (?,?,?)")) {
            while (rs.next()) {
                ins.setString(1, rs.getString(1));
                ins.setString(2, rs.getString(2));
                ins.setLong(3, rs.getLong(3));
                try { ins.executeUpdate(); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Same row-by-row copy. A row that collides on id or idempotency_key is skipped. NULL text
     * columns pass through as NULL.
     */
    private void copyOrders(Connection src, Connection dst) throws SQLException {
        String sql = "INSERT INTO orders (id, player_uuid, status, idempotency_key, payload, created_at, updated_at) VALUES (?,?,?,?,?,?,?)";
        try (Statement st = src.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, player_uuid, status, idempotency_key, payload, created_at, updated_at FROM orders");
             PreparedStatement ins = dst.prepareStatement(sql)) {
            while (rs.next()) {
                ins.setString(1, rs.getString(1));
                ins.setString(2, rs.getString(2));
                ins.setString(3, rs.getString(3));
                ins.setString(4, rs.getString(4));
                ins.setString(5, rs.getString(5));
                ins.setLong(6, rs.getLong(6));
                ins.setLong(7, rs.getLong(7));
                try { ins.executeUpdate(); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Same row-by-row copy. The 0/1 success flag is read and written as an int.
     */
    private void copyDeliveries(Connection src, Connection dst) throws SQLException {
        String sql = "INSERT INTO deliveries (id, order_id, action, success, message, created_at) VALUES (?,?,?,?,?,?)";
        try (Statement st = src.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, order_id, action, success, message, created_at FROM deliveries");
             PreparedStatement ins = dst.prepareStatement(sql)) {
            while (rs.next()) {
                ins.setString(1, rs.getString(1));
                ins.setString(2, rs.getString(2));
                ins.setString(3, rs.getString(3));
                ins.setInt(4, rs.getInt(4));
                ins.setString(5, rs.getString(5));
                ins.setLong(6, rs.getLong(6));
                try { ins.executeUpdate(); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Same row-by-row copy for link codes. A NULL expires_at or created_at becomes 0.
     */
    private void copyLinkCodes(Connection src, Connection dst) throws SQLException {
        String sql = "INSERT INTO link_codes (code_hash, customer_id, uuid, expires_at, created_at) VALUES (?,?,?,?,?)";
        try (Statement st = src.createStatement();
             ResultSet rs = st.executeQuery("SELECT code_hash, customer_id, uuid, expires_at, created_at FROM link_codes");
             PreparedStatement ins = dst.prepareStatement(sql)) {
            while (rs.next()) {
                ins.setString(1, rs.getString(1));
                ins.setString(2, rs.getString(2));
                ins.setString(3, rs.getString(3));
                ins.setLong(4, rs.getLong(4));
                ins.setLong(5, rs.getLong(5));
                try { ins.executeUpdate(); } catch (SQLException ignored) {}
            }
        }
    }
    /**
     * Returns the one shared connection: null before init, and closed after close. Callers must
     * commit their own writes. No locking is done here.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Does nothing if no connection was opened. Otherwise it commits uncommitted work first,
     * ignoring commit errors, so pending writes are not lost when closing.
     */
    public void close() {
        if (connection != null) {
            try {
                connection.commit();
            } catch (SQLException ignored) {
            }
            try {
                connection.close();
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Error closing DB connection", e);
            }
        }
    }
}
