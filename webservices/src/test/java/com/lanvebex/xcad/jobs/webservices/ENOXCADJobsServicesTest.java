/*
 * Exercises ENOXCADJobsServices and ENOXCADLifeCycleRestServices against a JSON object store that
 * the matrix.db system property points to and that Store reads back. Helpers build proxied servlet
 * requests with Basic credentials and an optional SecurityContext header, build job objects of a
 * given age, and parse response entities. Each test writes a fresh store into the temp directory
 * before calling the services, then checks both the responses and the objects left in the store.
 */
package com.lanvebex.xcad.jobs.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Store;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ENOXCADJobsServicesTest {
    @TempDir
    Path dir;
    private final ENOXCADJobsServices services = new ENOXCADJobsServices();

    static HttpServletRequest request(String user) {
        return request(user, null);
    }

    /**
     * Only getHeader, getLocale and getServerName give values; every other method returns null, so
     * a service calling a method with a primitive return type would throw.
     */
    static HttpServletRequest request(String user, String securityContext) {
        return (HttpServletRequest) Proxy.newProxyInstance(ENOXCADJobsServicesTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getHeader":
                        if (args[0].equals("SecurityContext")) {
                            return securityContext;
                        }
                        // A null user sends no Authorization header, which the tests use to get
                        // 401; otherwise the header carries the user name with the password
                        // secret, Base64 encoded.
                        return user != null && args[0].equals("Authorization")
                                ? "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes()) : null;
                    case "getLocale":
                        return Locale.US;
                    default:
                        return method.getName().equals("getServerName") ? "localhost" : null;
                    }
                });
    }

    static String daysAgo(int days) {
        // Subtracts whole days plus one extra minute, so an age of 2 lands just past two days back
        // rather than on the boundary; the long literal keeps the product from overflowing int, as
        // 30 days is 2592000000 ms.
        return Store.dateFormat().format(new Date(System.currentTimeMillis() - days * 86400000L - 60000));
    }

    /** A job object: id, type, status, owner, data id, days since it was originated, site. */
    static String job(String id, String type, String status, String owner, String data, int age, String site) {
        // %1$s reuses the id for physicalid P plus id and name XCADJob_ plus id; the status fills
        // both current and ENOXCADJobStatus, the age fills originated and modified, and priority
        // starts at 0.
        return String.format("{'id':'%s','physicalid':'P%1$s','type':'ENOXCADJob','name':'XCADJob_%1$s','revision':'1',"
                + "'vault':'eService Production','current':'%3$s','owner':'%4$s','originated':'%6$s','modified':'%6$s',"
                + "'attributes':{'ENOXCADJobType':'%2$s','ENOXCADJobStatus':'%3$s','ENOXCADDataId':'%5$s',"
                + "'ENOXCADJobPriority':'0','ENOXCADDataSiteId':'%7$s'}}", id, type, status, owner, data, daysAgo(age), site);
    }

    static void store(Path dir, String... objects) throws Exception {
        Path file = dir.resolve("db.json");
        // Overwrites db.json and repoints matrix.db, so each test sees only the objects it passes.
        Files.writeString(file, ("{'objects':[" + String.join(",", objects) + "]}").replace('\'', '"'));
        System.setProperty("matrix.db", file.toString());
    }

    static JsonObject json(Response response) {
        // Parses the entity's string form, so the response must carry an entity whose toString is
        // a JSON object.
        return Json.createReader(new StringReader(response.getEntity().toString())).readObject();
    }

    private List<String> ids(Response response) {
        List<String> ids = new ArrayList<>();
        // Keeps the order of the Jobs array, which the asserts compare against.
        json(response).getJsonArray("Jobs").forEach(j -> ids.add(j.asJsonObject().getString("id")));
        return ids;
    }

    private Map<String, Object> object(String id) {
        return Store.object(id);
    }

    private String attribute(String id, String name) {
        return Store.str(Store.map(object(id), "attributes"), name);
    }

    @Test
    void listAllListsEveryJobOrOneSiteAndDeletesFailedOrRunningDuplicates() throws Exception {
        store(dir, job("a", "Synchro", "Completed", "jdoe", "D1", 0, "S1"), job("b", "Synchro", "Failed", "jdoe", "D1", 0, ""),
                job("c", "Material", "Running", "bob", "D1", 0, ""), job("d", "Synchro", "Submitted", "bob", "D1", 0, ""),
                job("e", "Synchro", "Running", "bob", "D2", 0, "S1"));
        // With site S1 only a and e come back. After both calls b and c are gone: each is Failed
        // or Running on data D1, which other jobs share, while e, Running but alone on D2, stays.
        assertEquals(List.of("a", "e"), ids(services.listJobs(request("jdoe"), null, "S1")));
        assertEquals(List.of("a", "d", "e"), ids(services.listJobs(request("jdoe"), null, null)));
        assertNull(object("b"));
        assertNull(object("c"));
    }

    @Test
    void listGivesTheUsersSynchroOrOtherJobsAndNeedsCredentials() throws Exception {
        store(dir, job("a", "Synchro", "Submitted", "jdoe", "D1", 0, ""), job("b", "Material", "Submitted", "jdoe", "D2", 0, ""),
                job("c", "Publication", "Submitted", "jdoe", "D3", 0, ""), job("d", "Synchro", "Submitted", "bob", "D4", 0, ""));
        assertEquals(401, services.listJobsForUser(request(null), null, "Synchro", "jdoe").getStatus());
        // The user filter ignores case and does not require the caller to be the owner; job d,
        // owned by someone else, is left out.
        assertEquals(List.of("a"), ids(services.listJobsForUser(request("bob"), null, "Synchro", "JDoe")));
        // Material gives both the Material and the Publication job.
        assertEquals(List.of("b", "c"), ids(services.listJobsForUser(request("bob"), null, "Material", "jdoe")));
    }

    @Test
    void setMovesTheJobAndChecksInTheLogOfACompletedSynchroJob() throws Exception {
        store(dir, job("a", "Synchro", "Submitted", "jdoe", "ref", 0, ""), job("b", "Material", "Running", "jdoe", "D2", 0, ""),
                "{'id':'ref','physicalid':'Pref','type':'VPMReference','name':'bracket'}");
        // On success setJob returns an empty JSON object, and a Synchro job's current state
        // becomes the given status.
        assertEquals("{}", services.setJob(request("jdoe"), "Synchro", "a", "Running", null, null, null).getEntity());
        assertEquals("Running", object("a").get("current"));
        // OK ends in Completed with progress 100, Succeeded, and an export_log.txt Log file
        // checked into job a; its data id names the VPMReference object ref in the store.
        services.setJob(request("jdoe"), "Synchro", "a", "OK", null, "PC1", "/traces");
        assertEquals("Completed", attribute("a", "ENOXCADJobStatus"));
        assertEquals("100", attribute("a", "Progress Percent"));
        assertEquals("Succeeded", attribute("a", "Completion Status"));
        Map<?, ?> log = (Map<?, ?>) ((List<?>) object("a").get("files")).get(0);
        assertEquals("Log", log.get("format"));
        assertEquals("export_log.txt", log.get("name"));

        // Asking a Running Material job to go to Submitted leaves it Running.
        services.setJob(request("jdoe"), "Material", "b", "Submitted", null, null, null);
        assertEquals("Running", attribute("b", "ENOXCADJobStatus"));
        // Failed records the message, raises priority from 0 to 1 and moves current to Completed
        // without adding a file.
        services.setJob(request("jdoe"), "Material", "b", "Failed", "Export error", null, null);
        assertEquals("Failed", attribute("b", "ENOXCADJobStatus"));
        assertEquals("1", attribute("b", "ENOXCADJobPriority"));
        assertEquals("Export error", attribute("b", "Error Message"));
        assertEquals("Completed", object("b").get("current"));
        assertNull(object("b").get("files"));
        // Submitting after the failure resets the status and clears the error message to an empty
        // string.
        services.setJob(request("jdoe"), "Material", "b", "Submitted", null, null, null);
        assertEquals("Submitted", attribute("b", "ENOXCADJobStatus"));
        assertEquals("", attribute("b", "Error Message"));
        assertEquals(401, services.setJob(request(null), "Material", "b", "OK", null, null, null).getStatus());
    }

    @Test
    void deleteOldJobsKeepsRecentJobsAndOthersJobsWithoutAdminRole() throws Exception {
        store(dir, job("a", "Synchro", "Completed", "jdoe", "Da", 2, ""), job("b", "Synchro", "Completed", "jdoe", "Db", 0, ""),
                job("c", "Material", "Failed", "jdoe", "Dc", 8, ""), job("d", "Material", "Failed", "jdoe", "Dd", 6, ""),
                job("e", "Synchro", "Completed", "bob", "De", 2, ""), job("f", "Synchro", "Submitted", "jdoe", "Df", 30, ""));
        // Ages are a 2, b 0, c 8, d 6, e 2 and f 30 days. Without the all flag only the caller's
        // jobs count: Completed a at 2 days and Failed c at 8 go, while b at 0 days, d at 6 and
        // Submitted f at 30 stay.
        JsonObject own = json(services.deleteOldJobs(request("jdoe"), "false"));
        assertEquals(2, own.getInt("countOfJobs"));
        assertTrue(own.getBoolean("success"));
        assertNull(object("a"));
        assertNull(object("c"));
        // The all flag needs an admin security context: a project leader gets 403, while VPLMAdmin
        // also deletes e, owned by someone else.
        assertEquals(403, services.deleteOldJobs(request("jdoe", "VPLMProjectLeader.Company Name.Common Space"), "true").getStatus());
        assertEquals(1, json(services.deleteOldJobs(request("jdoe", "VPLMAdmin.Company Name.Common Space"), "true"))
                .getInt("countOfJobs"));
        assertNull(object("e"));
        assertEquals(List.of("b", "d", "f"), ids(services.listJobs(request("jdoe"), null, null)));
    }

    @Test
    void extendedAttributesComeFromHistoryAndApprovals() throws Exception {
        // History and approval times are in a 12-hour form; the expected values are 24-hour with
        // GMT, so the promote at 09:31 AM stays 09:31 and the approval completed at 09:30 PM
        // becomes 21:30.
        store(dir, "{'id':'r','physicalid':'Pr','type':'VPMReference','current':'RELEASED','history':["
                + "{'event':'create','user':'jdoe','time':'10/01/2026 08:00:00 AM'},"
                + "{'event':'promote','user':'bob','time':'12/05/2026 09:31:00 AM','state':'RELEASED'}],"
                + "'approvals':[{'approver':'bob','task':'Approve','completed':'12/05/2026 09:30:00 PM'}]}",
                "{'id':'p','type':'Person','name':'bob','attributes':{'First Name':'Bob','Last Name':'Lee'}}");
        // Looks the object up by its physicalid Pr; the approver's user name is resolved through
        // the Person object to first and last name.
        JsonObject attributes = json(new ENOXCADLifeCycleRestServices().getExtendedAttributes(request("jdoe"), "Pr"));
        assertEquals("jdoe", attributes.getString("ea_createdby"));
        assertEquals("2026/12/05@09:31:00:GMT", attributes.getString("ea_releaseddate"));
        JsonObject released = attributes.getJsonArray("ea_released").getJsonObject(0);
        assertEquals("Bob Lee", released.getString("ea_releasedby"));
        assertEquals("2026/12/05@21:30:00:GMT", released.getString("ea_releaseddate"));
        assertEquals("Approve", released.getString("ea_releasedtask"));
    }
}
