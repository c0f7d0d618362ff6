/*
 * Drives ENOXCADRestRequestUtil and ENOXCADRestServiceManager against a local HTTP server started
 * on a free port before each test and stopped after it. A registry file maps the service name to
 * that server's URL for the OnPremise tenant. The tests expect each reply to report the request's
 * method, path, query, headers, cookies and body as JSON. The flow checked is that a first call
 * with no recorded session cookies carries a ticket query, and later calls on the same manager
 * reuse JSESSIONID and SERVERID instead. Dynamic proxies supply the CAS session chain and the
 * servlet request.
 */
package com.lanvebex.xcad.restinfra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.xcad.util.ENOXCADUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import matrix.db.Context;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RestServiceStandIn;

class ENOXCADRestRequestUtilTest {
    @TempDir
    Path dir;
    private HttpServer server;
    private String url;
    /**
     * Its tenant, security context and French locale are expected back as the tenant,
     * SecurityContext and Accept-Language headers.
     */
    private final Context context = new Context("jdoe", "OnPremise", "VPLMProjectLeader.Company.Space", Locale.FRENCH,
            "localhost");
    private final JsonObject job = Json.createObjectBuilder().add("id", "PBRACKET").build();

    @BeforeEach
    void startService() throws Exception {
        // Port 0 lets the system choose a free port, so the URL is built from the bound address.
        server = RestServiceStandIn.start(0, "/");
        url = "http://localhost:" + server.getAddress().getPort();
        registry("xcaddataprocessor");
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    /**
     * Writes one OnPremise platform with a single service pointing at the test server, then sets
     * REGISTRY_URL to the file's URI; calling it again replaces the file, which the
     * missing-service test relies on.
     */
    private void registry(String service) throws Exception {
        Path file = dir.resolve("registry.json");
        Files.writeString(file, ("{'platforms':[{'tenant':'OnPremise','services':[{'name':'" + service + "','url':'" + url
                + "'}]}]}").replace('\'', '"'));
        System.setProperty("REGISTRY_URL", file.toUri().toString());
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /**
     * Every method of the proxy returns the same answer whatever its arguments, so only methods
     * whose return type fits that answer may be called on it.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> answer);
    }

    @Test
    void exportJobUsesATicketFirstThenTheSessionCookies() throws Exception {
        // With no HTTP session, getProxyUrl appends the literal ProxyTicket as the ticket.
        ENOXCADRestServiceManager manager = new ENOXCADRestServiceManager(context, null);
        JsonObject first = ENOXCADRestRequestUtil.sendToExportService(context, manager, job);
        assertEquals(200, first.getInt("statusCode"));
        JsonObject echo = json(first.getString("entity"));
        // No cookies are recorded yet on this new manager, so the first call takes the ticket
        // path.
        assertEquals("ticket=ProxyTicket", echo.getString("query"));
        assertEquals("/resources/v1/modeler/xdpjobs/xcadexport", echo.getString("path"));
        assertEquals("OnPremise", echo.getString("tenant"));
        assertEquals("VPLMProjectLeader.Company.Space", echo.getString("SecurityContext"));
        assertEquals("fr", echo.getString("Accept-Language"));
        assertEquals(job.toString(), echo.getString("body"));

        // The first response set JSESSIONID and SERVERID and execute recorded them, so getProxyUrl
        // now sends them as cookies with no ticket, which leaves the query empty.
        JsonObject second = json(ENOXCADRestRequestUtil.sendToExportService(context, manager, job).getString("entity"));
        assertEquals("", second.getString("query"));
        assertTrue(second.getString("cookies").contains("JSESSIONID="));
        assertTrue(second.getString("cookies").contains("SERVERID="));

        // A plain GET through the same manager carries the session cookie too, since its client
        // uses the manager's one cookie store.
        JsonObject get = json(manager.execute(manager.createGetServiceRequest(url + "/status")));
        assertEquals("GET", get.getString("method"));
        assertTrue(get.getString("cookies").contains("JSESSIONID="));
    }

    @Test
    void serviceMissingFromTheRegistryIsAnError() throws Exception {
        // Only 3DCOMPASS is registered now, so the lookup of xcaddataprocessor fails with
        // getServiceUrl's message.
        registry("3DCOMPASS");
        Exception error = assertThrows(Exception.class, () -> ENOXCADRestRequestUtil.sendToExportService(context,
                new ENOXCADRestServiceManager(context, null), job));
        assertEquals("Unable to retrieve xcaddataprocessor service url", error.getMessage());
    }

    @Test
    void proxyTicketComesFromTheCasPrincipalAndJoinsAnExistingQuery() throws Exception {
        // getAttribute gives the Assertion, getPrincipal gives this principal, and
        // getProxyTicketFor gives PT-42, because each proxy answers every call with the next link.
        AttributePrincipal principal = proxy(AttributePrincipal.class, "PT-42");
        HttpSession session = proxy(HttpSession.class, proxy(Assertion.class, principal));
        ENOXCADRestServiceManager manager = new ENOXCADRestServiceManager(context, session);
        // The URL already has a query, so the ticket joins it with "&"; the next line shows "?"
        // being used when there is none.
        assertEquals(url + "/x?a=1&ticket=PT-42", manager.getProxyUrl(url + "/x?a=1"));
        assertEquals(url + "/x?ticket=ProxyTicket", new ENOXCADRestServiceManager(context, null).getProxyUrl(url + "/x"));
    }

    @Test
    void errorJsonAndRequestLocale() {
        ENOXCADUtil util = new ENOXCADUtil();
        JsonObject error = util.createErrorJson(7, "Cannot export");
        assertEquals("failure", error.getString("status"));
        assertEquals(7, error.getInt("errorID"));
        assertEquals("Cannot export", error.getString("errorMessage"));
        // The proxy answers any request method with the header text; fr-CA, the first tag, gives
        // CANADA_FRENCH, and an empty or null value falls back to Locale.US.
        assertEquals(Locale.CANADA_FRENCH, util.getLocale(proxy(HttpServletRequest.class, "fr-CA,fr;q=0.9,en;q=0.8")));
        assertEquals(Locale.US, util.getLocale(proxy(HttpServletRequest.class, "")));
        assertEquals(Locale.US, util.getLocale(proxy(HttpServletRequest.class, null)));
    }
}
