/*
 * Checks that a POST built by ENOXCADRestRequest finds its service's address in a registry file
 * and reaches a local HTTP server with the expected method, path, query, headers and body. The
 * test writes the registry, points the REGISTRY_URL system property at it, then calls init,
 * setHeader and executePostRequest in that order and parses the server's reply as JSON.
 */
package com.lanvebex.xcad.webservices.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RestServiceStandIn;

class ENOXCADRestRequestTest {
    @TempDir
    Path dir;

    @Test
    void postReachesTheServiceNamedThroughTheCompassWithItsHeaders() throws Exception {
        HttpServer server = RestServiceStandIn.start(0, "/xcad");
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            Path file = dir.resolve("registry.json");
            // Single quotes keep the JSON literal readable and are swapped for double quotes
            // before writing; both service entries point at the same server, under /compass and
            // /xcad.
            Files.writeString(file, ("{'platforms':[{'tenant':'OnPremise','services':[{'name':'3DCOMPASS','url':'" + url
                    + "/compass'},{'name':'xcadservice','url':'" + url + "/xcad'}]}]}").replace('\'', '"'));
            System.setProperty("REGISTRY_URL", file.toUri().toString());
            Context context = new Context("jdoe", null, "Leader.Company.Space", Locale.US, "localhost");
            ENOXCADRestRequest request = new ENOXCADRestRequest(new ENOXCADRestServiceManager(context, null), "/jobs?a=1",
                    "xcadservice");
            request.init();
            // The asserts expect these headers to be sent, Other as tenant and de as language,
            // although the registry tenant is OnPremise and the context locale is US.
            request.setHeader(Map.of("Accept-Language", "de", "tenant", "Other"));
            JsonObject data = Json.createObjectBuilder().add("id", "PBRACKET").build();
            JsonObject echo = Json.createReader(new StringReader(request.executePostRequest(data))).readObject();
            assertEquals("POST", echo.getString("method"));
            // The /xcad prefix of the service URL is joined with the path part of /jobs?a=1, while
            // a=1 stays in the query with a ticket parameter appended after it.
            assertEquals("/xcad/jobs", echo.getString("path"));
            assertEquals("a=1&ticket=ProxyTicket", echo.getString("query"));
            assertEquals("Other", echo.getString("tenant"));
            assertEquals("Leader.Company.Space", echo.getString("SecurityContext"));
            assertEquals("de", echo.getString("Accept-Language"));
            assertEquals(data.toString(), echo.getString("body"));
        } finally {
            server.stop(0);
        }
    }
}
