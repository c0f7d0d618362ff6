// Stand-in for the platform: an operation on an XCAD object.
package com.lanvebex.platform.model.product.itf;

public interface IPrdXCADOperation {
    enum Kind {
        NOOPERATION, UPDATE
    }

    Kind getOperationKind();
}
