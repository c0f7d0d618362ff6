// Stand-in for the platform: persons of the stand-in store and the context's security context.
package com.matrixone.apps.domain.util;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;

public class PersonUtil {
    public static String getActiveSecurityContext(Context context) {
        return context.getSecurityContext();
    }

    /** "First Name Last Name" of the Person object named like the user, else the user name. */
    public static String getFullName(Context context, String user) {
        return Store.read(d -> {
            for (Map<String, Object> object : Store.list(d, "objects")) {
                if ("Person".equals(object.get("type")) && user.equals(object.get("name"))) {
                    Map<String, Object> attributes = Store.map(object, "attributes");
                    return (Store.str(attributes, "First Name") + " " + Store.str(attributes, "Last Name")).trim();
                }
            }
            return user;
        });
    }
}
