// Stand-in for the platform: environment properties: a system property, else an environment variable, else "".
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
    public static String getEnvironmentProperty(Context context, String name) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null ? "" : value;
    }
}
