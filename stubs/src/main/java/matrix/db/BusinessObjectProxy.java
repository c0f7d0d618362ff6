// Stand-in for the platform: a file of a store object, with the store it sits in and its location.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BusinessObjectProxy {
    private final String id;
    private final String format;
    private final String fileName;

    public BusinessObjectProxy(String id, String format, String fileName) {
        this.id = id;
        this.format = format;
        this.fileName = fileName;
    }

    public static class BopInOutPair {
        private final BusinessObjectProxy in;

        BopInOutPair(BusinessObjectProxy in) {
            this.in = in;
        }

        public BusinessObjectProxy getInBop() {
            return in;
        }
    }

    public static List<BopInOutPair> getReplicationStatusNotSplitted(Context context, List<BusinessObjectProxy> proxies) {
        List<BopInOutPair> pairs = new ArrayList<>();
        for (BusinessObjectProxy proxy : proxies) {
            pairs.add(new BopInOutPair(proxy));
        }
        return pairs;
    }

    private Map<String, Object> file() {
        return Store.read(d -> {
            for (Map<String, Object> file : Store.list(Store.object(id), "files")) {
                if (format.equals(file.get("format")) && fileName.equals(file.get("name"))) {
                    return file;
                }
            }
            return null;
        });
    }

    public String getStore() {
        return Store.str(file(), "store");
    }

    /** The file's location, or its store when it has none. */
    public String getLocationOverride() {
        String location = Store.str(file(), "location");
        return location.isEmpty() ? getStore() : location;
    }
}
