// Stand-in for the platform: a small HTTP server for the platform's REST services. A request with neither a ticket
// query parameter nor a JSESSIONID cookie gets 401; any other gets 200 and JSON echoing it. A request
// without JSESSIONID also gets the JSESSIONID (Path=context path) and SERVERID (Path=/) cookies.
// Start: java standin.RestServiceStandIn PORT [CONTEXT_PATH]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public class RestServiceStandIn {
    public static HttpServer start(int port, String contextPath) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(contextPath, exchange -> answer(exchange, contextPath));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String contextPath) throws IOException {
        String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
        String cookies = Objects.toString(exchange.getRequestHeaders().getFirst("Cookie"), "");
        boolean session = cookies.contains("JSESSIONID=");
        byte[] body;
        int status = 401;
        if (session || ("&" + query).contains("&ticket=")) {
            status = 200;
            if (!session) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=" + contextPath);
                exchange.getResponseHeaders().add("Set-Cookie", "SERVERID=" + UUID.randomUUID() + "; Path=/");
            }
        }
        body = Json.createObjectBuilder().add("method", exchange.getRequestMethod())
                .add("path", exchange.getRequestURI().getPath()).add("query", query)
                .add("tenant", header(exchange, "tenant")).add("SecurityContext", header(exchange, "SecurityContext"))
                .add("Accept-Language", header(exchange, "Accept-Language")).add("cookies", cookies)
                .add("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).build()
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        return Objects.toString(exchange.getRequestHeaders().getFirst(name), "");
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/");
        System.out.println("Service stand-in listening on http://localhost:" + args[0] + (args.length > 1 ? args[1] : "/"));
    }
}
