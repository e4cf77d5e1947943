/*
 * Stand-in for the till engine, the Python module engine_boot, which is not available here. It
 * keeps only the functions the app calls, on real state: start serves the files of the data folder
 * over HTTP on 127.0.0.1 (a plain index page lists them at /), status and lan_status report that
 * state, and its own page /lan?listen=1&discover=1 switches LAN mode and answers the LAN state
 * (the networks and mains the app handed over) as JSON, as the engine's settings page would.
 */
package engine_boot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and guarded by the class lock, so the HTTP handler threads and the app's
 * calls see one engine. start binds to the preferred port and, if that port is taken, to one the
 * system picks, then sets a fresh random token; status and lan_status report port 0 until then.
 * stop closes the server and clears the token and both LAN flags, while the networks and mains
 * lists are kept until they are set again. serveFile answers 404 for a path that resolves outside
 * the data folder or is not a file.
 */
public final class EngineBoot
{
    private static HttpServer server;
    private static File dataDir;
    private static String token = "";
    private static boolean listening;
    private static boolean discover;
    private static JSONArray networks = new JSONArray();
    private static JSONArray mains = new JSONArray();

    private EngineBoot()
    {
    }

    /**
     * Serves dataDir on 127.0.0.1 at the preferred port, or any free one; nothing when running. The
     * app passes None and two empty strings for the options that this stand-in has no use for.
     */
    public static synchronized void start(String dataDirPath, int preferredPort, Object option, String deviceId,
                                          String key, String option2, String option3)
    {
        if(server != null) return;
        File folder = new File(dataDirPath);
        if(!folder.isDirectory() && !folder.mkdirs()) throw new RuntimeException("OSError: cannot create " + dataDirPath);
        HttpServer created;
        try
        {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            try  {  created = HttpServer.create(new InetSocketAddress(loopback, preferredPort), 0);  }
            catch(BindException taken)  {  created = HttpServer.create(new InetSocketAddress(loopback, 0), 0);  }
        }
        catch(IOException failure)
        {
            throw new RuntimeException("OSError: " + failure.getMessage(), failure);
        }
        created.createContext("/", EngineBoot::serveFile);
        created.createContext("/lan", EngineBoot::serveLan);
        created.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "engine_boot-http");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        StringBuilder hex = new StringBuilder();
        for(byte b : secret) hex.append(String.format("%02x", b));
        token = hex.toString();
        dataDir = folder;
        server = created;
    }

    public static synchronized String status()
    {
        return object("phase", server == null ? "stopped" : "running", "port", port(), "token", token, "error", "");
    }

    public static synchronized void stop()
    {
        if(server == null) return;
        server.stop(0);
        server = null;
        token = "";
        listening = false;
        discover = false;
    }

    public static synchronized String keep_alive()
    {
        return object("keep", listening || discover);
    }

    public static synchronized String lan_status()
    {
        return object("listening", listening, "port", port(), "service_type", "_galbevex._tcp", "discover", discover);
    }

    public static synchronized void lan_set_networks(String json)
    {
        networks = parse(json);
    }

    public static synchronized void lan_set_discovered(String json)
    {
        mains = parse(json);
    }

    public static synchronized void lan_report_main_gone()
    {
        mains = new JSONArray();
    }

    private static int port()
    {
        return server == null ? 0 : server.getAddress().getPort();
    }

    private static JSONArray parse(String json)
    {
        try  {  return new JSONArray(json);  }
        catch(JSONException e)  {  throw new RuntimeException("ValueError: " + e.getMessage(), e);  }
    }

    private static String object(Object... pairs)
    {
        JSONObject result = new JSONObject();
        try
        {
            for(int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        }
        catch(JSONException impossible)
        {
            throw new IllegalStateException(impossible);
        }
        return result.toString();
    }

    private static void serveLan(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getQuery();
        String answer;
        synchronized(EngineBoot.class)
        {
            for(String pair : query == null ? new String[0] : query.split("&"))
            {
                if(pair.startsWith("listen=")) listening = pair.equals("listen=1");
                if(pair.startsWith("discover=")) discover = pair.equals("discover=1");
            }
            answer = object("listening", listening, "discover", discover, "networks", networks, "mains", mains);
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange) throws IOException
    {
        File folder;
        synchronized(EngineBoot.class)  {  folder = dataDir;  }
        String path = exchange.getRequestURI().getPath();
        if(path.equals("/"))
        {
            String[] names = folder.list();
            Arrays.sort(names);
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Till</title></head><body><h1>Till</h1><ul>");
            for(String name : names) page.append("<li><a href=\"/").append(name).append("\">").append(name).append("</a></li>");
            page.append("</ul></body></html>");
            send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if(!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator))
        {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try(OutputStream out = exchange.getResponseBody())  {  out.write(body);  }
    }
}
