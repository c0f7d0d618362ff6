/*
 * Checks the extended lifecycle attributes computed for one object from its history, approvals and
 * current state. Each test writes a store file holding the object r and a Person jdoe, points
 * matrix.db at it, and parses the JSON text returned by getExtendedAttributesJson.
 */
package com.lanvebex.xcad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ENOXCADLifeCycleServicesTest {
    @TempDir
    Path dir;

    private JsonObject attributes(String current, String approvals) throws Exception {
        // The RELEASED promotions are out of time order: dan's is listed last but dated before
        // bob's, and the later promotion by cid goes to FROZEN, not RELEASED.
        String history = "[{'event':'create','user':'jdoe','time':'10/01/2026 08:00:00 AM','state':'IN_WORK'},"
                + "{'event':'promote','user':'amy','time':'12/05/2026 09:31:00 AM','state':'RELEASED'},"
                + "{'event':'promote','user':'bob','time':'12/07/2026 01:15:00 PM','state':'RELEASED'},"
                + "{'event':'promote','user':'cid','time':'12/09/2026 01:15:00 PM','state':'FROZEN'},"
                + "{'event':'promote','user':'dan','time':'12/06/2026 01:15:00 PM','state':'RELEASED'}]";
        Path file = dir.resolve("db.json");
        Files.writeString(file, ("{'objects':[{'id':'r','physicalid':'Pr','current':'" + current + "','history':" + history
                + ",'approvals':" + approvals + "},{'type':'Person','name':'jdoe','attributes':{'First Name':'John',"
                + "'Last Name':'Doe'}}]}").replace('\'', '"'));
        System.setProperty("matrix.db", file.toString());
        Context context = new Context("jdoe", null, null, Locale.US, "localhost");
        return Json.createReader(new StringReader(ENOXCADLifeCycleServices.getExtendedAttributesJson(context, "r"))).readObject();
    }

    @Test
    void releasedObjectWithoutApprovalsGivesTheLatestReleaseAndItsPromoter() throws Exception {
        JsonObject attributes = attributes("RELEASED", "[]");
        // The creator's user name is resolved to the Person's first and last name.
        assertEquals("John Doe", attributes.getString("ea_createdby"));
        // The release date is that of the latest RELEASED event, bob's at 01:15 PM, written with a
        // 24-hour clock as 13:15 and a GMT suffix; cid's later FROZEN event is not counted.
        assertEquals("2026/12/07@13:15:00:GMT", attributes.getString("ea_releaseddate"));
        JsonObject released = attributes.getJsonArray("ea_released").getJsonObject(0);
        // The released entry instead comes from dan, the last RELEASED event in history order, and
        // carries his own date.
        assertEquals("dan", released.getString("ea_releasedby"));
        assertEquals("2026/12/06@13:15:00:GMT", released.getString("ea_releaseddate"));
        // With no approvals the task is an empty string.
        assertEquals("", released.getString("ea_releasedtask"));
    }

    @Test
    void objectNotReleasedNowHasNoReleaseAttributes() throws Exception {
        // The approval makes no difference here: outside RELEASED the date key is absent and the
        // released list is empty.
        JsonObject attributes = attributes("IN_WORK", "[{'approver':'amy','task':'t','completed':'12/05/2026 09:30:00 AM'}]");
        assertEquals("John Doe", attributes.getString("ea_createdby"));
        assertFalse(attributes.containsKey("ea_releaseddate"));
        assertEquals(0, attributes.getJsonArray("ea_released").size());
    }
}
