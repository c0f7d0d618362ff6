// Stand-in for the platform: an identifier per pid found in the store.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.IOxidService;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Store;

public class IdentificationServicesProvider {
    public static IOxidService getOxidService() {
        return (context, pids) -> {
            List<Oxid> oxids = new ArrayList<>();
            for (String pid : pids) {
                if (Store.object(pid) != null) {
                    oxids.add(new Oxid(Store.str(Store.object(pid), "physicalid")));
                }
            }
            return oxids;
        };
    }
}
