// Stand-in for the platform: runs a context as "User Agent" and sets its transaction flag.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
    public static void pushContext(Context context) {
        context.pushUser("User Agent");
    }

    public static void popContext(Context context) throws MatrixException {
        context.popUser();
    }

    public static void startTransaction(Context context, boolean update) {
        context.start(update);
    }

    public static void commitTransaction(Context context) {
        context.commit();
    }

    public static void abortTransaction(Context context) {
        context.abort();
    }
}
