// Stand-in for the platform: finds the mapping owner (the object holding the XCAD representation) of XCAD objects.
package com.lanvebex.platform.model.product.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IPrdXCADNavigationServices {
    Map<INavBusObject, INavBusObject> getRepresentationsWithXCADFileAllInputs(Context context, List<INavBusObject> inputs,
            String cad);
}
