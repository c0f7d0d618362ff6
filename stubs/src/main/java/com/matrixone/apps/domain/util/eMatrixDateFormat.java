// Stand-in for the platform: reads dates written in the stand-in store's one format.
package com.matrixone.apps.domain.util;

import java.text.ParseException;
import java.util.Date;

import matrix.db.Store;

public class eMatrixDateFormat {
    public static Date getJavaDate(String date) throws ParseException {
        return Store.dateFormat().parse(date);
    }
}
