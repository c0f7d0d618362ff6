// Stand-in for the platform: a list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.List;

public class StringList extends ArrayList<String> {
    public StringList() {
    }

    public StringList(String value) {
        add(value);
    }

    public void addElement(String value) {
        add(value);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static StringList create(List values) {
        StringList list = new StringList();
        list.addAll(values);
        return list;
    }
}
