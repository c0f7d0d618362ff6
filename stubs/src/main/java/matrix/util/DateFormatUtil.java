// Stand-in for the platform: the date format of a context: the stand-in store's one format.
package matrix.util;

import java.text.SimpleDateFormat;

import matrix.db.Context;
import matrix.db.Store;

public class DateFormatUtil {
    public static SimpleDateFormat initDateFormat(Context context) {
        return Store.dateFormat();
    }
}
