// Stand-in for the platform: the sites of a file location, from the store's "sites" entry.
package com.matrixone.fcs.mcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;

public class FcsMcsServices {
    @SuppressWarnings("unchecked")
    public static List<String> getSiteOfLocation(Context context, String location) {
        return Store.read(d -> {
            Object sites = ((Map<String, Object>) d.getOrDefault("sites", Map.of())).get(location);
            return sites == null ? new ArrayList<>() : new ArrayList<>((List<String>) sites);
        });
    }
}
