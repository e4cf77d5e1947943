/*
 * Bridges a SortedArrayMap and its collection views such as ValuesCollection: it reads keys or
 * values out of the store's interleaved array, removes entries, and fills arrays. Every view
 * holding the same helper sees one store.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Set;

public final class CollectionHelper<K,V> {

    public MapCollectionView entrySet;
    public MapCollectionView keySet;
    public ValuesCollection values;

    public final SortedArrayMap store;

    public CollectionHelper(SortedArrayMap map) {
        this.store = map;
    }

    public static boolean setEquals(@NonNull Set<?> set1, @Nullable Object set2) {

        // The same reference is equal; otherwise only a Set of equal size that set1 fully contains
        // counts, and a NullPointerException or ClassCastException from containsAll counts as
        // unequal.
        if (set1 != set2) {
            if (set2 instanceof Set) {
                try {
                    return set1.size() == ((Set<?>) set2).size()
                            && set1.containsAll((Set<?>) set2);
                } catch (NullPointerException | ClassCastException ignore) {
                }
            }
            return false;
        }
        return true;
    }

    // Keys and values alternate in keyValues; offset 0 picks the key, 1 the value.
    public final Object elementAt(int index, int offset) {
        // For example, entry 2's value sits at keyValues[5].
        return store.keyValues[(index << 1) + offset];
    }

    public final void removeAt(int index) {
        store.removeAt(index);
    }

    /**
     * Copies the keys (offset 0) or values (offset 1) into the array,
     * allocating a larger one of the same component type if needed.
     */
    public final <T> @NonNull T[] toArray(@NonNull T[] array, int offset) {
        int count = store.count;
        // With count 3 and a length-1 array, a new length-3 array is used; with a length-5 array,
        // slots 0 to 2 are filled and slot 3 is set to null.
        if (array.length < count) {
            @SuppressWarnings("unchecked")
            final T[] arr = (T[]) Array.newInstance(array.getClass().getComponentType(), count);
            array = arr;
        }
        for (int i = 0; i < count; i++) {
            @SuppressWarnings("unchecked")
            final T elem = (T) elementAt(i, offset);
            array[i] = elem;
        }
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
}
