package com.testin.commplatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;

/** The stand-in analytics server of stubs/, started on a free port of this machine. */
public class AnalyticsServer {
    private final Process process;
    public final String url;

    public AnalyticsServer(String... options) throws Exception {
        String[] command = new String[4 + options.length];
        command[0] = "python3";
        command[1] = "stubs/analytics_server.py";
        command[2] = "--port";
        command[3] = "0";
        System.arraycopy(options, 0, command, 4, options.length);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on "))
            throw new IllegalStateException("stub did not start: " + first);
        url = first.substring("listening on ".length());
        // Keeps reading so the stub never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (IOException stopped) {
                // The stub was stopped.
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** What the stub kept of the posts to path, "/tts/register" or "/tts/report". */
    public JSONArray kept(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONArray(all.next());
        } finally {
            conn.disconnect();
        }
    }

    public void stop() {
        process.destroy();
    }
}
