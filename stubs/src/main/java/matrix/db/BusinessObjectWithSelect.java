// Stand-in for the platform: a store object with the values of its selects.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObjectWithSelect extends SelectData {
    BusinessObjectWithSelect(Map<String, Object> item, List<String> selects) {
        super(item, selects);
    }

    public String getPhysicalId(Context context) {
        return Store.str(item, "physicalid");
    }

    public void remove(Context context) throws MatrixException {
        Store.write(d -> Store.list(d, "objects").removeIf(o -> o.get("id").equals(item.get("id"))));
    }
}
