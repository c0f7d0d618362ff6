// Stand-in for the platform: finds store objects by type, revision, vault pattern and where expression.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
    private String type;
    private String revision;
    private String where;
    private String vault;

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setBusinessObjectRevision(String revision) {
        this.revision = revision;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        return new QueryIterator(Store.read(d -> {
            List<BusinessObjectWithSelect> found = new ArrayList<>();
            for (Map<String, Object> object : Store.list(d, "objects")) {
                if (matches(type, object.get("type")) && (revision == null || revision.equals(object.get("revision")))
                        && (vault == null || matches(vault, object.get("vault"))) && Select.matches(object, where)) {
                    found.add(new BusinessObjectWithSelect(object, selects));
                }
            }
            return found;
        }));
    }

    static boolean matches(String pattern, Object value) {
        // Only "*" or an exact value matches here, so a wildcard pattern such as "Doc*" or a comma
        // list of names matches nothing unless stored literally, unlike the platform's query
        // patterns.
        return pattern == null || pattern.equals("*") || pattern.equals(value);
    }
}
