/*
 * Walks a CollectionHelper's store by position, fetching each element with elementAt(cursor,
 * offset). remove deletes the element last returned through the owner.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator {

    public final CollectionHelper owner;
    public final int offset;

    public int cursor;
    public int size;
    public boolean canRemove;

    public IndexedIterator(CollectionHelper owner, int offset) {
        this.owner = owner;
        this.canRemove = false;
        this.offset = offset;
        // size is read once and lowered on each remove, so elements appended during iteration are
        // not visited.
        this.size = owner.store.count;
    }

    @Override
    public boolean hasNext() {
        return cursor < size;
    }

    @Override
    public Object next() {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }

        Object ret = owner.elementAt(cursor, offset);
        cursor++;
        canRemove = true;

        return ret;
    }

    @Override
    public void remove() {

        if (!canRemove) {
            throw new IllegalStateException();
        }

        // Stepping cursor back keeps the next element in reach after removal shifts later ones
        // down. For example, after index 2 is returned, cursor goes from 3 back to 2.
        int index = --cursor;
        size--;
        canRemove = false;
        owner.removeAt(index);
    }
}
