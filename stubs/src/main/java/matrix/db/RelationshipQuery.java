// Stand-in for the platform: finds store relationships by type and where expression (relationships have no vault).
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
    private String type;
    private String where;

    public void setRelationshipType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public void setVaultPattern(String vault) {
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
            throws MatrixException {
        return new RelationshipQueryIterator(Store.read(d -> {
            List<RelationshipWithSelect> found = new ArrayList<>();
            for (Map<String, Object> link : Store.list(d, "relationships")) {
                if (Query.matches(type, link.get("type")) && Select.matches(link, where)) {
                    found.add(new RelationshipWithSelect(link, selects));
                }
            }
            return found;
        }));
    }
}
