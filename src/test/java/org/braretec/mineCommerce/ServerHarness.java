package org.braretec.mineCommerce;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.braretec.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server in a fresh folder, which loads the plug-in from plugin.yml on the class path. */
public abstract class ServerHarness {
    protected static final String KEY = "test-key";
    /**
     * Set by the mc.test.port system property, 18123 otherwise. Both the config and req use it.
     */
    protected static final int PORT = Integer.getInteger("mc.test.port", 18123);
    /**
     * One client shared by all tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    protected Path dir;
    protected StandInServer server;

    /** The plug-in's data folder. */
    protected File data(String name) {
        // Inside the per-test temporary folder, so every test starts without plug-in files.
        return dir.resolve("plugins/MineCommerce/" + name).toFile();
    }

    /** Writes config.yml (merged with the defaults at start) and starts, without the host plug-ins named. */
    protected StandInServer start(String configYaml, String... without) throws Exception {
        // null leaves the folder alone, so the plug-in writes its default config.
        if (configYaml != null) {
            Files.createDirectories(data("").toPath());
            Files.writeString(data("config.yml").toPath(), configYaml);
        }
        server = StandInServer.start(dir.toFile(), without);
        return server;
    }

    /** A config with the REST API on the test port and key. */
    protected StandInServer startWithApi(String extraYaml, String... without) throws Exception {
        // extraYaml follows the server section. Text indented by two spaces adds server keys (as
        // with "  platform: …"), while an unindented line starts a new top-level key.
        return start("server:\n  api_key: " + KEY + "\n  http_port: " + PORT + "\n" + extraYaml, without);
    }

    @AfterEach
    void stopServer() throws Exception {
        // server stays null if the start threw before it was set.
        if (server != null) server.stop();
    }

    protected List<String> run(String line) throws Exception {
        return server.run(line);
    }

    protected String joined(String line) throws Exception {
        return String.join("\n", run(line));
    }

    /** A request with only the headers given (name, value, …); a GET when json is null. */
    protected static HttpResponse<String> req(String path, String json, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path));
        // HttpRequest.Builder.headers rejects an empty array, so a request without headers skips
        // the call.
        if (headers.length > 0) b.headers(headers);
        b = json == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> post(String path, String json) throws Exception {
        return req(path, json, "X-API-Key", KEY);
    }

    /** Links a new player to a customer through the REST API and the link command. */
    protected void link(String player, String customerId) throws Exception {
        String body = post("/api/link-codes", "{\"customer_id\":\"" + customerId + "\"}").body();
        // Pulls the code out of the JSON reply by pattern.
        String code = body.replaceAll(".*\"code\":\"([A-Z0-9]+)\".*", "$1");
        // The player must be online to run the link command.
        run("join " + player);
        run("as " + player + " minecommerce link " + code);
    }

    /** The first column of the first row of a query on the plug-in's SQLite file. */
    protected String sqlite(String query) throws Exception {
        // A new connection for each call, on the file the plug-in writes. It returns null when the
        // query yields no rows.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("minecommerce.db"));
             ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
