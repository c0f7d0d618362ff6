// Stand-in for the platform: a list of store objects with their select values.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
