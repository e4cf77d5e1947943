/*
 * Iterates a CollectionHelper's store by position and serves as its own Map.Entry. next returns
 * this object, and the entry methods read or write the slot at the current index. An entry is only
 * usable until the next call to next or remove. valid is false before the first next and after
 * remove, and the entry methods then throw IllegalStateException.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {

    public final CollectionHelper owner;

    public boolean valid;
    public int index;
    public int end;

    public EntryIterator(CollectionHelper owner) {

        this.owner = owner;

        this.valid = false;

        // end is the last index, so 3 entries give end 2. index starts at -1, so the first next
        // moves to 0.
        this.end = owner.store.count - 1;
        this.index = -1;
    }

    @Override
    public boolean equals(Object obj) {

        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }

        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;

        Object key = entry.getKey();

        Object selfKey = owner.elementAt(index, 0);

        if (key != selfKey && (key == null || !key.equals(selfKey))) {
            return false;
        }

        Object value = entry.getValue();
        Object selfValue = owner.elementAt(index, 1);

        return value == selfValue || value != null && value.equals(selfValue);
    }

    @Override
    public Object getKey() {
        if(!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return owner.elementAt(index, 0);
    }

    @Override
    public Object getValue() {
        if(!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return owner.elementAt(index, 1);
    }

    @Override
    public boolean hasNext() {
        // Uses < rather than <= because next increments before use. With end 2, index 1 still has
        // one element left.
        return this.index < end;
    }

    @Override
    public int hashCode() {

        if (!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }

        Object key = owner.elementAt(index, 0);

        int keyCode = (key == null) ? 0 : key.hashCode();

        Object value = owner.elementAt(index, 1);

        int valueCode = (value == null) ? 0 : value.hashCode();

        return keyCode ^ valueCode;
    }

    @Override
    public Object next() {

        if(!hasNext()) {
            throw new NoSuchElementException();
        }

        index++;
        valid = true;

        return this;
    }

    @Override
    public void remove() {

        if(!valid) {
            throw new IllegalStateException();
        }

        // Removal shifts later entries down, so index and end both step back one. The next call to
        // next then reaches the element that moved into the removed slot.
        owner.removeAt(index);
        index--;
        end--;
        valid = false;
    }

    @Override
    public Object setValue(Object obj) {

        if(!valid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }

        Object[] keyValues = owner.store.keyValues;

        // Values are stored right after their keys
        int slot = (this.index << 1) + 1;

        // For example, index 2 writes slot 5, just after key slot 4. The value it replaces is
        // returned, as Map.Entry.setValue requires.
        Object prev = keyValues[slot];
        keyValues[slot] = obj;

        return prev;
    }

    @Override
    public String toString() {
        // Goes through getKey and getValue, so printing an invalid entry also throws
        // IllegalStateException.
        return getKey() + "=" + getValue();
    }
}
