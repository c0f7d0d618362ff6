package com.lanvebex.xcad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Store;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectUnsyncManagerTest {
    @TempDir
    Path dir;

    /**
     * In the store's MM/dd/yyyy format, OLD falls before SYNCED and NEW after it.
     */
    private static final String OLD = "11/01/2026 08:00:00 AM";
    private static final String SYNCED = "11/05/2026 08:00:00 AM";
    private static final String NEW = "12/10/2026 08:00:00 AM";

    /** A reference of that CAD and maturity, modified at that date, with a representation modified at SYNCED. */
    private static String ref(String pid, String cad, String current, String modified, String more) {
        // Gives two comma-joined objects: the reference, whose id and physicalid are both pid and
        // whose name is T plus pid, then its representation rep plus pid with one CATPart file.
        // The more text goes before the reference's closing brace, so it must start with a comma.
        // For example, ref("A", ...) gives ids A and repA and the name TA, which test one expects
        // in the job title.
        return String.format("{'id':'%s','physicalid':'%1$s','type':'VPMReference','vault':'vplm','current':'%s',"
                + "'modified':'%s','attributes':{'PLMEntity.V_Name':'T%1$s','XCADExtension.V_CADOrigin':'%s'}%s},"
                + "{'id':'rep%1$s','physicalid':'rep%1$s','type':'VPMRepReference','modified':'" + SYNCED + "',"
                + "'files':[{'format':'1','name':'%1$s.CATPart','store':'STORE','location':'L%1$s'}]}",
                pid, current, modified, cad, more);
    }

    private static String rel(String type, String from, String to) {
        // The id is the type followed by the from id, so rel("VPMRepInstance", "B", "repB") has
        // the id VPMRepInstanceB.
        return String.format("{'id':'%s%s','type':'%1$s','from':'%2$s','to':'%3$s','modified':'" + OLD + "'}", type, from, to);
    }

    private static String job(String data, String status) {
        // The ENOXCADDataId ties the job to the reference of that id. For example, job("B",
        // "Completed") has the id jobB.
        return String.format("{'id':'job%s','type':'ENOXCADJob','revision':'1','vault':'eService Production','attributes':"
                + "{'ENOXCADJobType':'Synchro','ENOXCADJobStatus':'%s','ENOXCADDataId':'%1$s'},'modified':'" + OLD + "'}",
                data, status);
    }

    private void store(String objects, String relationships) throws Exception {
        Path file = dir.resolve("db.json");
        // Single quotes become double quotes only after the text is assembled, so no other
        // apostrophe may appear in it. SiteA is the only site id in the store.
        Files.writeString(file, ("{'objects':[" + objects + "],'relationships':[" + relationships + "],"
                + "'sites':{'LA':['SiteA']}}").replace('\'', '"'));
        System.setProperty("matrix.db", file.toString());
    }

    /** The jobs of the store by data id. */
    private static Map<String, Map<String, Object>> jobs() {
        // The TreeMap sorts its keys, so keySet prints as, for example, [A, B, E, F, G]. If two
        // jobs share a data id, only the later one is kept.
        Map<String, Map<String, Object>> jobs = new TreeMap<>();
        for (Map<String, Object> object : Store.list("objects")) {
            if ("ENOXCADJob".equals(object.get("type"))) {
                jobs.put(Store.str(Store.map(object, "attributes"), "ENOXCADDataId"), object);
            }
        }
        return jobs;
    }

    private static String attribute(Map<String, Object> object, String name) {
        return Store.str(Store.map(object, "attributes"), name);
    }

    private static String[] refsAndRels() {
        // A and C to G are modified at NEW, and B at OLD. C is the only SolidWorks reference and D
        // the only RELEASED one. E, F, G and B start with Submitted, Failed, Completed and
        // Completed jobs.
        return new String[] { ref("A", "CATIAV5", "IN_WORK", NEW, "") + "," + ref("B", "CATIAV5", "IN_WORK", OLD, "") + ","
                + ref("C", "SolidWorks", "IN_WORK", NEW, "") + "," + ref("D", "CATIAV5", "RELEASED", NEW, "") + ","
                + ref("E", "CATIAV5", "IN_WORK", NEW, "") + "," + ref("F", "CATIAV5", "IN_WORK", NEW, "") + ","
                + ref("G", "CATIAV5", "IN_WORK", NEW, "") + "," + job("E", "Submitted") + "," + job("F", "Failed") + ","
                + job("G", "Completed") + "," + job("B", "Completed"),
                rel("XCADAssemblyRepInstance", "A", "repA") + "," + rel("VPMRepInstance", "B", "repB") + ","
                        + rel("VPMRepInstance", "C", "repC") + "," + rel("VPMRepInstance", "D", "repD") + ","
                        + rel("VPMRepInstance", "E", "repE") + "," + rel("VPMRepInstance", "F", "repF") + ","
                        + rel("VPMRepInstance", "G", "repG") };
    }

    @Test
    void onePassCreatesAJobPerOutOfSyncReferenceOfTheCad() throws Exception {
        store(refsAndRels()[0], refsAndRels()[1]);
        DetectUnsyncManager.main(new String[] { "user=jdoe", "cad=CATIAV5", "org=Org1", "project=Proj1", "verbose" });
        Map<String, Map<String, Object>> jobs = jobs();
        // A is the only new key: C and D get no job with cad=CATIAV5 and no maturity argument.
        assertEquals("[A, B, E, F, G]", jobs.keySet().toString());
        Map<String, Object> job = jobs.get("A");
        assertEquals("XCAD Synchro Job for TA", attribute(job, "Title"));
        assertEquals("Submitted", attribute(job, "ENOXCADJobStatus"));
        assertEquals("SiteA", attribute(job, "ENOXCADDataSiteId"));
        assertEquals("Proj1", job.get("project"));
        assertEquals("Org1", job.get("organization"));
        assertEquals("jdoe", job.get("owner"));
        // G's job, Completed before the run, is expected at Submitted. B, older than its
        // representation, keeps Completed.
        assertEquals("Submitted", attribute(jobs.get("G"), "ENOXCADJobStatus"));
        assertEquals("Completed", attribute(jobs.get("B"), "ENOXCADJobStatus"));
    }

    @Test
    void maturityArgumentKeepsReleasedReferencesAndCleanDeletesCompletedJobs() throws Exception {
        store(refsAndRels()[0], refsAndRels()[1]);
        DetectUnsyncManager.main(new String[] { "user=jdoe", "maturity", "clean" });
        Map<String, Map<String, Object>> jobs = jobs();
        // Even without a cad argument, C gets no job. With maturity, released D gets one, and
        // after clean no job is left for B.
        assertEquals("[A, D, E, F, G]", jobs.keySet().toString());
        assertEquals("3DS@@CENTRAL", attribute(jobs.get("D"), "ENOXCADDataSiteId"));
    }

    @Test
    void aModifiedEmbeddedComponentGivesAJobForItsRootAfterTheDate() throws Exception {
        store(ref("R", "CATIAV5", "IN_WORK", OLD, "") + "," + ref("EC", "CATIAV5", "IN_WORK", NEW, ",'interfaces':['XCADEmbeddedCmp']")
                + "," + ref("Z", "CATIAV5", "IN_WORK", "11/04/2026 08:00:00 AM", ""),
                rel("XCADAssemblyRepInstance", "R", "repR") + "," + rel("XCADComposition", "R", "EC") + ","
                        + rel("VPMRepInstance", "Z", "repZ"));
        // The date 11/02 precedes Z's 11/04, yet Z, older than its representation, gets no job.
        // The newer embedded EC gives a job keyed by its root R.
        DetectUnsyncManager.main(new String[] { "user=jdoe", "date=2026/11/02@00:00:00:GMT" });
        assertEquals("[R]", jobs().keySet().toString());

        // A modified root without a representation has no mapping owner: the other references are still analysed.
        store(ref("R", "CATIAV5", "IN_WORK", NEW, "") + "," + ref("EC", "CATIAV5", "IN_WORK", NEW, ",'interfaces':['XCADEmbeddedCmp']")
                + "," + ref("A", "CATIAV5", "IN_WORK", NEW, ""), rel("XCADComposition", "R", "EC") + "," + rel("VPMRepInstance", "A", "repA"));
        DetectUnsyncManager.main(new String[] { "user=jdoe" });
        assertEquals("[A]", jobs().keySet().toString());
    }

    @Test
    void badlyFormedDateOrLoopStopsTheRun() {
        // A date ending in CET and a loop that is not a number each make main throw with exactly
        // these messages.
        assertEquals("Must enter a valid format for the date. For example: 2019/01/01@00:00:00:GMT", assertThrows(Exception.class,
                () -> DetectUnsyncManager.main(new String[] { "user=jdoe", "date=2019/01/01@00:00:00:CET" })).getMessage());
        assertEquals("Must enter a valid format for the loop. For example: 60", assertThrows(Exception.class,
                () -> DetectUnsyncManager.main(new String[] { "user=jdoe", "loop=often" })).getMessage());
    }
}
