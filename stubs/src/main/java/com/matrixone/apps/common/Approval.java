// Stand-in for the platform: an approval of a store object: approver, task and completion date.
package com.matrixone.apps.common;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import matrix.db.Store;

public class Approval {
    private final Map<String, Object> entry;

    public Approval(Map<String, Object> entry) {
        this.entry = entry;
    }

    public Date getTaskCompletionDate() throws ParseException {
        return Store.dateFormat().parse(Store.str(entry, "completed"));
    }

    public String getApprover() {
        return Store.str(entry, "approver");
    }

    public String getTaskTitle() {
        return Store.str(entry, "task");
    }
}
