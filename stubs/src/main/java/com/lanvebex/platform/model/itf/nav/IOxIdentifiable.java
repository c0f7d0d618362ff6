// Stand-in for the platform: what has an identifier.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {
    Oxid getOxid();
}
