// Stand-in for the platform: the select values of one store object or relationship, read when it was listed.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

class SelectData {
    private final Map<String, List<String>> values = new LinkedHashMap<>();
    final Map<String, Object> item;

    SelectData(Map<String, Object> item, List<String> selects) {
        this.item = item;
        for (String select : selects) {
            values.put(select, Select.select(item, select));
        }
    }

    private List<String> values(String select) {
        return values.containsKey(select) ? values.get(select) : Store.read(d -> Select.select(item, select));
    }

    public String getSelectData(String select) {
        List<String> list = values(select);
        return list.isEmpty() ? "" : list.get(0);
    }

    public StringList getSelectDataList(String select) {
        List<String> list = values(select);
        return list.isEmpty() ? null : StringList.create(list);
    }
}
