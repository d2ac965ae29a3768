package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push server, on 127.0.0.1: it answers the four requests that
 * RegistrationManager sends (register, add, remove and clear), 200 when they carry the X-Key
 * header, 403 when not, 404 for anything else. It keeps each token's feeds in memory and prints
 * each request. Run alone: java stubs/push-server/pushserver/PushServer.java PORT
 */
public class PushServer {
    /** Each request received, as "METHOD path" with the path decoded. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Set<String>> feeds = new HashMap<>();
    private final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Set<String> getFeeds(String token) {
        return new LinkedHashSet<>(feeds.getOrDefault(token, Collections.<String>emptySet()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            // feed URLs come encoded twice
            parts[i] = URLDecoder.decode(URLDecoder.decode(parts[i], "UTF-8"), "UTF-8");
        }
        String request = exchange.getRequestMethod() + " /" + String.join("/", parts);
        System.out.println("push server: " + request);
        requests.add(request);
        int code = 404;
        if (parts.length >= 3 && parts[1].equals("android")) {
            String action = parts[0];
            boolean known = (parts.length == 3 && action.equals("clear"))
                    || (parts.length == 4 && (action.equals("register") || action.equals("add") || action.equals("remove")));
            if (known) {
                code = exchange.getRequestHeaders().getFirst("X-Key") == null ? 403 : 200;
            }
            if (code == 200) {
                synchronized (this) {
                    if (action.equals("clear")) {
                        feeds.remove(parts[2]);
                    } else if (action.equals("add")) {
                        feeds.computeIfAbsent(parts[2], k -> new LinkedHashSet<String>()).add(parts[3]);
                    } else if (action.equals("remove") && feeds.containsKey(parts[2])) {
                        feeds.get(parts[2]).remove(parts[3]);
                    }
                }
            }
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("push server on " + server.getUrl());
    }
}
