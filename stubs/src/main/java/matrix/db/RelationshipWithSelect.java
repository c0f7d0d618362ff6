// Stand-in for the platform: a store relationship with the values of its selects.
package matrix.db;

import java.util.List;
import java.util.Map;

public class RelationshipWithSelect extends SelectData {
    RelationshipWithSelect(Map<String, Object> item, List<String> selects) {
        super(item, selects);
    }
}
