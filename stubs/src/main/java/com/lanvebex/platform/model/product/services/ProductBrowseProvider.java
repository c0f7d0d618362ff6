// Stand-in for the platform: the XCAD services on the store. The representation of an object is from[XCADAssemblyRepInstance].to,
// else from[VPMRepInstance].to; an object listed for an owner is out of sync when it was modified after the
// owner's representation.
package com.lanvebex.platform.model.product.services;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADNavigationServices;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;
import com.lanvebex.platform.model.product.itf.IPrdXCADOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Select;
import matrix.db.Store;

public class ProductBrowseProvider {
    private static Map<String, Object> object(INavBusObject nav) {
        return Store.object(((IOxIdentifiable) nav).getOxid().getPhysicalid());
    }

    private static Map<String, Object> representation(Map<String, Object> object) {
        for (String rel : new String[] { "XCADAssemblyRepInstance", "VPMRepInstance" }) {
            List<String> reps = Store.read(d -> Select.select(object, "from[" + rel + "].to.physicalid"));
            if (!reps.isEmpty()) {
                return Store.object(reps.get(0));
            }
        }
        return null;
    }

    private static Date modified(Map<String, Object> object) {
        return Select.date(Store.str(object, "modified"));
    }

    public static IPrdXCADNavigationServices getPrdXCADNavigationServices() {
        return (context, inputs, cad) -> {
            Map<INavBusObject, INavBusObject> owners = new HashMap<>();
            for (INavBusObject input : inputs) {
                Map<String, Object> object = object(input);
                boolean ec = Store.read(d -> Select.select(object, "interface[XCADEmbeddedCmp]")).contains("TRUE");
                if (!ec && representation(object) != null) {
                    owners.put(input, input);
                }
            }
            return owners;
        };
    }

    public static IPrdXCADOpenServices getPrdXCADOpenServices() {
        return (context, ownersToObjects, unused1, unused2) -> {
            Map<INavBusObject, List<IPrdXCADOperation>> operations = new HashMap<>();
            ownersToObjects.forEach((owner, objects) -> {
                Date synced = modified(representation(object(owner)));
                List<IPrdXCADOperation> list = new ArrayList<>();
                for (INavBusObject nav : objects) {
                    boolean outOfSync = nav != null && modified(object(nav)).after(synced);
                    list.add(() -> outOfSync ? IPrdXCADOperation.Kind.UPDATE : IPrdXCADOperation.Kind.NOOPERATION);
                }
                operations.put(owner, list);
            });
            return operations;
        };
    }
}
