// Stand-in for the platform: walks a snapshot of the relationships a RelationshipQuery matched.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator {
    private final Iterator<RelationshipWithSelect> items;

    RelationshipQueryIterator(List<RelationshipWithSelect> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public RelationshipWithSelect next() {
        return items.next();
    }

    public void close() {
    }
}
