package com.ralvaza.kamapp.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the stand-in for the app's server (stubs/server/server.js on Node; its packages come from
 * {@code npm ci --prefix stubs/server}) on a free port of 127.0.0.1 for a test, and reads what it
 * prints on its console: the registration codes, since there is no SMS gateway, and its other lines.
 */
public final class ServerStandIn implements AutoCloseable {

    private static final Pattern SMS_CODE = Pattern.compile("SMS code for (\\S+): (\\d{6})");

    private final Process process;
    private final int port;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final StringBuffer console = new StringBuffer();

    private ServerStandIn(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** Starts the server and returns once it answers. */
    public static ServerStandIn start() throws IOException, InterruptedException {
        return start(Map.of());
    }

    /** Starts the server with environment settings (e.g. KAMAPP_APP_VERSION) and returns once it answers. */
    public static ServerStandIn start(Map<String, String> settings) throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("node", new File("stubs/server/server.js").getAbsolutePath(),
                String.valueOf(port), "127.0.0.1").redirectErrorStream(true);
        builder.environment().putAll(settings);
        Process process = builder.start();
        ServerStandIn server = new ServerStandIn(process, port);
        Thread reader = new Thread(server::readConsole, "server-stand-in-console");
        reader.setDaemon(true);
        reader.start();
        server.awaitAnswer();
        return server;
    }

    /** The base URL for the app's BASE_URL preference, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The last registration code the server printed for the number (E.164, formatting ignored) and
     * not handed out before, waiting up to 5 s for one; null if none came.
     */
    public String lastCodeFor(String phoneNumber) throws InterruptedException {
        String number = phoneNumber.replaceAll("[^\\d+]", "");
        long end = System.currentTimeMillis() + 5000;
        String code;
        while ((code = codes.remove(number)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return code;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                console.append(line).append('\n');
                Matcher m = SMS_CODE.matcher(line);
                if (m.find()) {
                    codes.put(m.group(1), m.group(2));
                }
            }
        } catch (IOException ignored) {
            // the process ended
        }
    }

    private void awaitAnswer() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                break;
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + "api/v2/test").openConnection();
                c.setConnectTimeout(500);
                if (c.getResponseCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        stop();
        throw new IOException("server stand-in did not answer on " + baseUrl() + ":\n" + console);
    }

    /** The first group of the last console line the pattern finds (the line if it has no group), or null. */
    public String printed(String regex) {
        String found = null;
        for (String line : console.toString().split("\n")) {
            Matcher m = Pattern.compile(regex).matcher(line);
            if (m.find()) found = m.groupCount() > 0 ? m.group(1) : line;
        }
        return found;
    }
}
