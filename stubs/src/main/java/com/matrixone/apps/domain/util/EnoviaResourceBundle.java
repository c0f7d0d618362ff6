// Stand-in for the platform: messages of a java.util.ResourceBundle on the class path.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {
    public static String getProperty(Context context, String file, Locale locale, String key) {
        return ResourceBundle.getBundle(file, locale == null ? Locale.getDefault() : locale).getString(key);
    }
}
