/*
 * Tests job creation, job updates and message building against a JSON store file that each test
 * writes into a fresh temporary folder and points to through the matrix.db system property. Job
 * objects are linked to the object they concern by its physical id, and the assertions read stored
 * objects back through Store.object. The synchro test checks the one-line tab-separated log
 * attached to a finished job. The createJobs test checks which fields fall back to the context
 * user when owner information is incomplete.
 */
package com.lanvebex.xcad.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ENOXCADJobsTest {
    @TempDir
    Path dir;
    /**
     * The user jdoe of this context is the owner the tests expect when a job gets no complete
     * owner information.
     */
    private final Context context = new Context("jdoe", null, null, Locale.ENGLISH, "localhost");

    /**
     * Every single quote becomes a double quote, so the JSON can be written inline but no value
     * may contain an apostrophe; store("") gives {"objects":[]} and each call overwrites the same
     * db.json.
     */
    private void store(String objects) throws Exception {
        Path file = dir.resolve("db.json");
        Files.writeString(file, ("{'objects':[" + objects + "]}").replace('\'', '"'));
        System.setProperty("matrix.db", file.toString());
    }

    /**
     * Assumes the job has a files list with at least one entry and returns the content of the
     * first one.
     */
    private static String log(String id) {
        List<?> files = (List<?>) Store.object(id).get("files");
        return (String) ((Map<?, ?>) files.get(0)).get("content");
    }

    @Test
    void completedSynchroJobsCarryTheirLog() throws Exception {
        // Both jobs point at P1 through ENOXCADDataId, the physicalid of the VPMReference named
        // bracket, and the ko job has no status attribute.
        store("{'id':'ok','physicalid':'Pok','type':'ENOXCADJob','attributes':{'ENOXCADJobType':'Synchro','ENOXCADJobStatus':'Running',"
                + "'ENOXCADDataId':'P1'}},{'id':'ko','physicalid':'Pko','type':'ENOXCADJob','attributes':{'ENOXCADJobType':'Synchro',"
                + "'ENOXCADDataId':'P1'}},{'id':'r','physicalid':'P1','type':'VPMReference','name':'bracket'}");
        ENOXCADJobs.updateJob(context, "Synchro", "ok", "OK", null, "PC1", "/traces");
        ENOXCADJobs.updateJob(context, "Synchro", "ko", "Failed", "Export error", "PC2", "/t2");
        // The log is one tab-separated line: a 1, the related object's type and name, the job
        // label, the outcome, and a message ending with the trace "- [PC1] /traces" built from the
        // last two updateJob arguments; the status OK maps to Success.
        assertEquals("1\tVPMReference\tbracket\tXCAD synchronization\tSuccess\tThe XCAD data was synchronized. Traces: - [PC1] "
                + "/traces", log("ok"));
        // A Failed status gives Failure, and the error text Export error does not appear in the
        // log.
        assertEquals("1\tVPMReference\tbracket\tXCAD synchronization\tFailure\tThe XCAD data could not be synchronized. "
                + "Traces: - [PC2] /t2", log("ko"));
    }

    @Test
    void createSynchroJobsAbortsItsFrameContextWhenAJobCannotBeCreated() throws Exception {
        store("");
        List<Context> frames = new ArrayList<>();
        // Records every frame context handed out, so the test can inspect the first one after the
        // call.
        Context tracked = new Context("jdoe", null, null, Locale.ENGLISH, "localhost") {
            @Override
            public Context getFrameContext(String name) {
                frames.add(super.getFrameContext(name));
                return frames.get(frames.size() - 1);
            }
        };
        // Arrays.asList is needed because List.of rejects null elements; the null third entry is
        // the input expected to make job creation fail.
        assertFalse(ENOXCADJobs.createSynchroJobs(tracked, List.of("P1"), List.of("T1"), Arrays.asList((String) null)));
        // No transaction may stay open on the first frame context after the failed creation.
        assertFalse(frames.get(0).isTransactionActive());
    }

    @Test
    void buildNlsMessageSubstitutesNumberedPlaceholders() {
        Context xx = new Context("jdoe", null, null, new Locale("xx"), "localhost");
        // With a null context the key itself comes back.
        assertEquals("Test.Message", ENOXCADInfraResourceHandler.buildNlsMessage(null, "Test.Message", "a"));
        // Traced against the raw template shown by the next assertion: "$1." becomes a.txt both
        // times, so the dot after the number is consumed, $2 becomes b, $3 with no third argument
        // becomes "?", and "$x" and a lone "$" are kept.
        assertEquals("File a.txt saved as b in ?x, $x and $ by a.txt",
                ENOXCADInfraResourceHandler.buildNlsMessage(xx, "Test.Message", "a.txt", "b"));
        // Without arguments nothing is substituted, not even the "?" for a missing index.
        assertEquals("File $1. saved as $2 in $3x, $x and $ by $1.", ENOXCADInfraResourceHandler.buildNlsMessage(xx, "Test.Message"));
        assertEquals("cost b", ENOXCADInfraResourceHandler.buildNlsMessage(xx, "Test.Digits", "a", "b"));
        assertEquals("cost $", ENOXCADInfraResourceHandler.buildNlsMessage(xx, "Test.Dollar", "a"));
    }

    @Test
    void createJobsAppliesOwnerInfoOnlyWhenComplete() throws Exception {
        store("");
        // An empty job list is an error rather than a no-op.
        assertThrows(Exception.class, () -> ENOXCADJobs.createJobs(context, List.of()));
        Map<String, String> full = Map.of(ENOXCADJobs.JOB_XCAD_TYPE, "Material", ENOXCADJobs.JOB_RELATED_OBJECT_ID, "P1",
                ENOXCADJobs.OWNER, "bob", ENOXCADJobs.PROJECT, "Proj", ENOXCADJobs.ORG, "Org");
        // This map lacks ORG, so its OWNER and PROJECT are expected to be ignored.
        Map<String, String> partial = Map.of(ENOXCADJobs.JOB_XCAD_TYPE, "Material", ENOXCADJobs.JOB_RELATED_OBJECT_ID, "P2",
                ENOXCADJobs.OWNER, "bob", ENOXCADJobs.PROJECT, "Proj");
        assertEquals("true", ENOXCADJobs.createJobs(context, List.of(full, partial)));
        List<ENOXCADJob> bob = ENOXCADJobs.getJobs(context, "P1", null, false);
        assertEquals("bob", bob.get(0).JobOwner);
        assertEquals("Proj", Store.object(bob.get(0).id).get("project"));
        // The job built without complete owner information takes the context user jdoe as owner, a
        // title made from the job type and related id, priority 1, and no project.
        ENOXCADJob jdoe = ENOXCADJobs.getJobs(context, "P2", null, false).get(0);
        assertEquals("jdoe", jdoe.JobOwner);
        assertEquals("XCAD Material Job for P2", jdoe.JobTitle);
        assertEquals("1", jdoe.JobPriority);
        assertEquals(null, Store.object(jdoe.id).get("project"));
    }
}
