// Stand-in for the platform: computes the operations that bring XCAD objects in sync.
package com.lanvebex.platform.model.product.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IPrdXCADOpenServices {
    Map<INavBusObject, List<IPrdXCADOperation>> getOperationsToUpdateXCADObjects(Context context,
            Map<INavBusObject, List<INavBusObject>> ownersToObjects, boolean unused1, boolean unused2);
}
