// Stand-in for the platform: the navigation objects of the store: equal when their physicalids are.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

public class NavigationServicesProvider {
    public static class NavBusObject implements INavBusObject, IOxIdentifiable {
        private final Oxid oxid;

        NavBusObject(Oxid oxid) {
            this.oxid = oxid;
        }

        @Override
        public Oxid getOxid() {
            return oxid;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof NavBusObject && ((NavBusObject) other).oxid.getPhysicalid().equals(oxid.getPhysicalid());
        }

        @Override
        public int hashCode() {
            return oxid.getPhysicalid().hashCode();
        }
    }

    public static INavBusProvider getNavBusProvider() {
        return (context, oxid) -> new NavBusObject(oxid);
    }
}
