/*
 * A live Collection view over the values of a SortedArrayMap, reached through a CollectionHelper.
 * Reads and removals go straight to the shared store, so changes made here change the map and the
 * map's changes show here. Offset 1 passed to the helper selects the value of each key/value pair.
 * Adding is refused because a value cannot enter without a key.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;

public final class ValuesCollection<K, V> implements Collection<V> {
    public final CollectionHelper<K,V> helper;

    public ValuesCollection(CollectionHelper<K,V> helper) {
        this.helper = helper;
    }

    /**
     * Always throws UnsupportedOperationException, as addAll does.
     */
    @Override
    public boolean add(@NonNull V object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends V> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Empties the whole store, so the keys go along with their values.
        helper.store.clear();
    }

    @Override
    public boolean contains(@NonNull Object object) {
        return helper.store.indexOfValue(object) >= 0;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        for (Object object : collection) {
            if (!contains(object)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return helper.store.count == 0;
    }

    @Override
    public @NonNull Iterator<V> iterator() {
        return new IndexedIterator(helper, 1);
    }

    @Override
    public boolean remove(@Nullable Object object) {
        // Only the entry at the index that indexOfValue returns is removed, so a value held under
        // several keys loses one entry per call.
        CollectionHelper<K,V> helper = this.helper;
        final int index = helper.store.indexOfValue(object);
        if (index >= 0) {
            helper.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        CollectionHelper<K,V> helper = this.helper;
        boolean result = false;
        int count = helper.store.count;
        // After each removal, index i is read again with the bound lowered by one, matching a
        // store that shrinks by one entry per removeAt; result turns true on the first removal.
        for (int i = 0; i < count; i++) {
            if (collection.contains(helper.elementAt(i, 1))) {
                helper.removeAt(i);
                i--;
                count--;
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        CollectionHelper<K,V> helper = this.helper;
        boolean result = false;
        int count = helper.store.count;
        for (int i = 0; i < count; i++) {
            // Same walk as removeAll with the test inverted: entries whose value the argument
            // lacks are removed.
            if (!collection.contains(helper.elementAt(i, 1))) {
                helper.removeAt(i);
                i--;
                count--;
                result = true;
            }
        }
        return result;
    }

    @Override
    public int size() {
        return helper.store.count;
    }

    @Override
    public @NonNull Object[] toArray() {
        CollectionHelper<K,V> helper = this.helper;
        // Sized from the count at call time, so the array is a snapshot.
        Object[] result = new Object[helper.store.count];
        for (int i = 0; i < result.length; i++) {
            result[i] = helper.elementAt(i, 1);
        }
        return result;
    }

    @Override
    public @NonNull <T> T[] toArray(@NonNull T[] array) {
        return helper.toArray(array, 1);
    }
}
