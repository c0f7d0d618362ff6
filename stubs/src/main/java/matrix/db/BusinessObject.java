// Stand-in for the platform: reads the selects of store objects by id or physicalid.
package matrix.db;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids,
            StringList selects) throws MatrixException {
        return getSelectBusinessObjectData(context, Arrays.asList(ids), selects, false);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, List<String> ids,
            StringList selects, boolean preserve) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            Map<String, Object> object = Store.existing(id);
            list.add(Store.read(d -> new BusinessObjectWithSelect(object, selects)));
        }
        return list;
    }
}
