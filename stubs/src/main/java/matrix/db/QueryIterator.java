// Stand-in for the platform: walks a snapshot of the objects a Query matched.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {
    private final Iterator<BusinessObjectWithSelect> items;

    QueryIterator(List<BusinessObjectWithSelect> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return items.next();
    }

    public void close() {
    }
}
