// Stand-in for the platform: the lifecycle history of a store object: its create entries, its promote entries into a
// state, and the approvals and last promotion of that state.
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.apps.common.Approval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class ActivityApiService {
    public static class singleHistoryParts {
        public String event;
        public String user;
        public String state;
        public String time;
    }

    public static class StateAttainedInfo {
        public List<Approval> approvals = new ArrayList<>();
        public String time;
        public String user;
    }

    public static ArrayList<singleHistoryParts> findCreateAndReleaseHistory(Context context, String id, String state)
            throws MatrixException {
        Map<String, Object> object = Store.existing(id);
        ArrayList<singleHistoryParts> parts = new ArrayList<>();
        Store.read(d -> {
            for (Map<String, Object> entry : Store.list(object, "history")) {
                String event = Store.str(entry, "event");
                if (event.equals("create") || event.equals("promote") && state.equals(entry.get("state"))) {
                    singleHistoryParts part = new singleHistoryParts();
                    part.event = event;
                    part.user = Store.str(entry, "user");
                    part.state = Store.str(entry, "state");
                    part.time = Store.str(entry, "time");
                    parts.add(part);
                }
            }
            return null;
        });
        return parts;
    }

    /** The last promotion into the state with the object's approvals, or null when it never reached it. */
    public static StateAttainedInfo getStateAttainedInfo(Context context, String id, String state) throws MatrixException {
        StateAttainedInfo info = null;
        for (singleHistoryParts part : findCreateAndReleaseHistory(context, id, state)) {
            if (part.event.equals("promote")) {
                info = new StateAttainedInfo();
                info.time = part.time;
                info.user = part.user;
            }
        }
        if (info != null) {
            List<Approval> approvals = info.approvals;
            Store.read(d -> {
                Store.list(Store.object(id), "approvals").forEach(approval -> approvals.add(new Approval(approval)));
                return null;
            });
        }
        return info;
    }
}
