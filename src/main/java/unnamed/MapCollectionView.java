/*
 * Presents a SortedArrayMap (owner.store) as a Set of its entries (kind 0) or of its keys (any
 * other kind). Positions are read through CollectionHelper.elementAt, using 0 for keys and 1 for
 * values. Changes go straight to the store, and iteration uses EntryIterator or IndexedIterator
 * over that same store, so nothing is copied. Among mutators the entry view supports only addAll
 * and clear; the key view supports removal but never adding.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// kind 0 is the entry set view, any other kind is the key set view
public final class MapCollectionView implements Set {

    public final int kind;
    public final CollectionHelper owner;

    public MapCollectionView(CollectionHelper owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean add(Object object) {
        // Both kinds reject single additions; entries can be inserted only through addAll on the
        // entry view.
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public boolean addAll(Collection other) {
        switch (this.kind) {
            case 0: {
                CollectionHelper collectionHelper = this.owner;
                SortedArrayMap map = collectionHelper.store;
                int previousSize = map.count;
                // Every element must be a Map.Entry, or the cast throws ClassCastException. The
                // result compares counts, so only replacing values of existing keys returns false.
                // For example, from count 3, one new key and one existing key end at 4 and return
                // true.
                for (Map.Entry entry : (Collection<Map.Entry>) other) {
                    map.put(entry.getKey(), entry.getValue());
                }
                return previousSize != map.count;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public void clear() {
        switch (this.kind) {
            case 0: {
                // Clearing either view empties the whole backing map.
                this.owner.store.clear();
                return;
            }
            default: {
                this.owner.store.clear();
            }
        }
    }

    @Override
    public boolean contains(Object object) {
        int kind = this.kind;
        boolean result = false;
        CollectionHelper helper = this.owner;
        switch (kind) {
            case 0: {
                // An entry matches only when its key is present and the stored value is the same
                // object or equal to it; null matches null.
                if (!(object instanceof Map.Entry)) break;
                Map.Entry entry = (Map.Entry) object;
                Object key = entry.getKey();
                int index = helper.store.indexOf(key);
                if (index < 0) break;
                Object stored = helper.elementAt(index, 1);
                Object value = entry.getValue();
                if (stored == value || stored != null && stored.equals(value)) {
                    result = true;
                }
                break;
            }
            default: {
                // The key view tests presence through the store's index lookup.
                return helper.store.indexOf(object) >= 0;
            }
        }
        return result;
    }

    @Override
    public boolean containsAll(Collection other) {
        // Returns false at the first element not present; an empty collection gives true for both
        // kinds.
        switch (kind) {
            case 0: {
                for (Object object : other) {
                    if (this.contains(object)) continue;
                    return false;
                }
                return true;
            }
        }
        for (Object key : other) {
            if (owner.store.containsKey(key)) continue;
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object object) {
        switch (this.kind) {
            case 1: {
                // Both kinds compare through CollectionHelper.setEquals, so the switch does not
                // change the result.
                return CollectionHelper.setEquals(this, object);
            }
        }
        return CollectionHelper.setEquals(this, object);
    }

    @Override
    public int hashCode() {
        int output = 0;
        switch (this.kind) {
            case 0: {
                CollectionHelper helper = this.owner;

                // Each position adds key hash XOR value hash, with null counting as 0, following
                // the Map.Entry hash rule. Equal entry sets therefore give equal hashes. For
                // example, key hash 5 with value hash 3 adds 6.
                for(int i = helper.store.count - 1; i >= 0; --i) {
                    Object key = helper.elementAt(i, 0);
                    int keyCode = (key == null) ? 0 : key.hashCode();

                    Object value = helper.elementAt(i, 1);
                    int valueCode = (value == null) ? 0 : value.hashCode();

                    output += keyCode ^ valueCode;
                }
                return output;
            }
            default: {
                CollectionHelper parent = this.owner;
                int i = parent.store.count - 1;

                // The key view sums the key hashes, with null counting as 0, as the Set contract
                // requires.
                while (i >= 0) {
                    Object key = parent.elementAt(i, 0);
                    int keyCode = (key == null) ? 0 : key.hashCode();
                    output += keyCode;
                    i--;
                }
                return output;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        int kind = this.kind;
        boolean result = false;
        CollectionHelper helper = this.owner;
        switch (kind) {
            case 0: {
                if (helper.store.count != 0) break;
                result = true;
                break;
            }
            default: {
                if (helper.store.count == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public Iterator iterator() {
        // The entry view's EntryIterator returns itself as the current entry. The key view passes
        // offset 0 to IndexedIterator, so it yields keys.
        switch (this.kind) {
            case 0: {
                return new EntryIterator(this.owner);
            }
        }
        return new IndexedIterator(this.owner, 0);
    }

    @Override
    public boolean remove(Object object) {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
        }
        CollectionHelper parent = this.owner;
        // A key is removed by its index in the store; an absent key leaves the map unchanged and
        // returns false.
        int index = parent.store.indexOf(object);
        if (index >= 0) {
            parent.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection collection) {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
        }
        SortedArrayMap map = this.owner.store;
        int previousSize = map.count;
        for (Object key : collection) {
            // Each key is removed from the store; the result is true only if the count dropped.
            map.remove(key);
        }
        return previousSize != map.count;
    }

    @Override
    public boolean retainAll(Collection collection) {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
        }
        SortedArrayMap map = this.owner.store;
        int previousSize = map.count;
        // Iterates the store's own key set and removes every key the given collection lacks. For
        // example, keys a, b and c retained against {b} leave only b and return true.
        Iterator iter = (map.keySet()).iterator();
        Object key;
        while (iter.hasNext()) {
            key = iter.next();
            if (collection.contains(key)) continue;
            iter.remove();
        }
        return previousSize != map.count;
    }

    @Override
    public int size() {
        switch (this.kind) {
            case 1: {
                return this.owner.store.count;
            }
        }
        // Both kinds report the number of stored mappings.
        return this.owner.store.count;
    }

    @Override
    public Object[] toArray() {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
        }
        CollectionHelper parent = this.owner;
        // Keys are copied in store order into a new array of exactly count elements.
        Object[] result = new Object[parent.store.count];
        for(int i = 0; i < result.length; ++i) {
            Object key = parent.elementAt(i, 0);
            result[i] = key;
        }
        return result;
    }

    @Override
    public Object[] toArray(Object[] array) {
        switch (this.kind) {
            case 0: {
                throw new UnsupportedOperationException();
            }
        }
        // Passes 0, the kind elementAt uses for keys, to the owner's toArray.
        return this.owner.toArray(array, 0);
    }
}
