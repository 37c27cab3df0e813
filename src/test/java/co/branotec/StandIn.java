/*
 * Runs the content server for a test class and registers a device on it over plain HTTP. start
 * must run before the app is created, since the app takes its base address from the api_hostname
 * property that start sets. register repeats the two activation calls and stores the business,
 * player and token they return on the app.
 */
package co.branotec;

import co.branotec.application.MyApplication;
import co.branotec.model.Business;
import co.branotec.model.Player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import stubs.server.ContentServer;

/** The stand-in content server for tests, with its sample data, and a device registered on it. */
public final class StandIn {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    public static final File DATA = new File("stubs/server/data");

    /** Starts the server and points the app at it; call before Robolectric creates the app. */
    public static ContentServer start() throws IOException {
        ContentServer server = ContentServer.start(0, DATA);
        System.setProperty("api_hostname", server.baseUrl());
        return server;
    }

    public static void stop(ContentServer server) {
        // Cleared first so that nothing started later in the process reaches the stopped server.
        System.clearProperty("api_hostname");
        server.stop();
    }

    /** Registers this device as SplashScreenActivity does and loads business, player and token. */
    public static void register(ContentServer server, MyApplication app) throws Exception {
        // The device_id from the first answer is the one the second call verifies.
        String code = post(server, "/getNewDeviceIDWithCheckingEmbeddedLicense", "mac_address=02:00:00:00:00:09").getString("device_id");
        JSONObject data = post(server, "/verifyDeviceID", "device_id=" + code);
        app.setBusiness(Business.convertToObject(data.getJSONObject("business")));
        app.setPlayer(Player.convertToObject(data.getJSONObject("player")));
        app.setAccessToken(data.getString("access_token"));
    }

    private static JSONObject post(ContentServer server, String endpoint, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        connection.setDoOutput(true);
        // setDoOutput makes this a POST, and the form written before getInputStream is sent as the
        // request body.
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            // An error status makes getInputStream throw, and a reply without a data object throws
            // JSONException, so register fails before it stores anything.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }
}
