// Stand-in for the platform: the identifier of a store object by its physicalid.
package com.lanvebex.platform.model;

public class Oxid {
    private final String physicalid;

    public Oxid(String physicalid) {
        this.physicalid = physicalid;
    }

    public String getPhysicalid() {
        return physicalid;
    }
}
