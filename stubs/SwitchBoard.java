// Stand-in for the ESP8266 switch board, a device that is not rebuilt here: a small HTTP server on
// 127.0.0.1 that keeps each pin LOW or HIGH (all LOW at start). GET /pin=1NN flips pin NN and
// answers its new state, GET /pin=2NN answers pin NN's state; the body is HIGH or LOW.
// Start: java stubs/SwitchBoard.java [port]   (port 333 by default)

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwitchBoard {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 333;
        Map<String, Boolean> high = new ConcurrentHashMap<>();
        Pattern request = Pattern.compile("/pin=([12])(\\d\\d)");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A connection that never sends a request (the app's probe) holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Matcher m = request.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String pin = m.group(2);
            boolean state = m.group(1).equals("1")
                    ? high.merge(pin, true, (old, flip) -> !old)
                    : high.getOrDefault(pin, false);
            byte[] body = (state ? "HIGH" : "LOW").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("SwitchBoard stand-in listening on 127.0.0.1:" + port);
    }
}
