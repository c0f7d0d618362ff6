// Stand-in for the platform: a job object of the stand-in store.
package com.matrixone.apps.domain;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class Job extends DomainObject {
    public Job(String id) {
        super(id);
    }

    public String getPhysicalId(Context context) throws MatrixException {
        return Store.str(Store.existing(id), "physicalid");
    }
}
