/*
 * Keeps a map in two parallel arrays: hashes holds key hash codes sorted ascending, and keyValues
 * holds each key and its value side by side in the same order. Lookups binary-search the hashes
 * and then scan neighbours with equal hashes, so get, put and remove cost a binary search plus an
 * array shift. Arrays of capacity 4 and 8 are pooled in two static, class-locked stacks: recycle
 * pushes them and allocate pops them. Every step that swaps arrays checks that count did not
 * change, and throws ConcurrentModificationException if it did.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class SortedArrayMap implements Map {
    /**
     * Only capacities BASE_SIZE (4) and BASE_SIZE * 2 (8) are pooled. Every growth and shrink rule
     * below steps through these two sizes.
     */
    private static final int BASE_SIZE = 4;

    /**
     * Head of a stack of recycled keyValues arrays for capacity 4. Slot 0 of each array links to
     * the next array and slot 1 holds its hashes array. The stack holds at most 10 arrays and is
     * read and written only under the SortedArrayMap.class lock.
     */
    public static Object[] smallArrayCache;
    public static int smallArrayCacheSize;
    /**
     * Same stack layout as the small cache, for capacity 8, where the keyValues arrays have length
     * 16.
     */
    public static Object[] largeArrayCache;
    public static int largeArrayCacheSize;

    /**
     * Created lazily by entrySet, keySet or values, and shared by all three views.
     */
    public CollectionHelper viewHolder;
    /**
     * Sorted ascending over the first count entries. Its length is the capacity, and keyValues is
     * always twice as long.
     */
    public int[] hashes = CasStrategy.EMPTY_HASHES;
    /**
     * Entry i keeps its key at 2i and its value at 2i+1, paired with hashes[i].
     */
    public Object[] keyValues = CasStrategy.EMPTY_KEY_VALUES;
    public int count = 0;

    /**
     * Standard binary search over the first count hashes. It returns the index of a match, or
     * ~insertionPoint if there is none. Example: for [3, 7, 9] and hash 8, lo moves to 2 and hi to
     * 1, and the result is ~2 = -3.
     */
    public static int binarySearch(final int[] hashes, final int hash, final int count) {
        int hi = count - 1;
        int lo = 0;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            int midVal;
            try {
                midVal = hashes[mid];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
            if (midVal < hash) {
                lo = mid + 1;
            } else if (midVal > hash) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }

    /**
     * Pushes a no-longer-used pair of arrays onto the matching cache. Arrays of any other capacity
     * are simply dropped. size tells how many entries to null out, so the cached array keeps no
     * references to old keys or values.
     */
    public static void recycle(final int[] ohashes, final Object[] keyValues, int size) {
        if (ohashes.length == (BASE_SIZE * 2)) {
            synchronized (SortedArrayMap.class) {
                // The cache stops growing at 10 arrays; beyond that the arrays are left for the
                // garbage collector.
                if (largeArrayCacheSize < 10) {
                    keyValues[0] = largeArrayCache;
                    keyValues[1] = ohashes;
                    // The loop stops at 2 because slots 0 and 1 were just overwritten with the
                    // stack link and the hashes array.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        keyValues[i] = null;
                    }
                    largeArrayCache = keyValues;
                    largeArrayCacheSize++;
                }
            }
            return;
        }
        if (ohashes.length == BASE_SIZE) {
            synchronized (SortedArrayMap.class) {
                if (smallArrayCacheSize < 10) {
                    keyValues[0] = smallArrayCache;
                    keyValues[1] = ohashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        keyValues[i] = null;
                    }
                    smallArrayCache = keyValues;
                    smallArrayCacheSize++;
                }
            }
        }
    }

    /**
     * Sets hashes and keyValues to capacity size. It reuses a cached pair for 4 or 8 and otherwise
     * allocates new arrays. Old contents are not copied; callers keep the old arrays and copy them
     * across themselves.
     */
    public final void allocate(final int size) {
        if (size == (BASE_SIZE * 2)) {
            synchronized (SortedArrayMap.class) {
                if (largeArrayCache != null) {
                    final Object[] array = largeArrayCache;
                    keyValues = array;
                    largeArrayCache = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    // Clears the link and hashes slots so the reused array starts fully null.
                    array[1] = array[0] = null;
                    largeArrayCacheSize--;
                    return;
                }
            }
        } else if (size == BASE_SIZE) {
            synchronized (SortedArrayMap.class) {
                if (smallArrayCache != null) {
                    final Object[] array = smallArrayCache;
                    keyValues = array;
                    smallArrayCache = (Object[]) array[0];
                    hashes = (int[]) array[1];
                    array[1] = array[0] = null;
                    smallArrayCacheSize--;
                    return;
                }
            }
        }
        hashes = new int[size];
        keyValues = new Object[size << 1];
    }

    @Override
    public final void clear() {
        // Points the map at the shared empty arrays before recycling, so the old arrays are no
        // longer reachable through this map when they enter the cache.
        final int osize = count;
        if (osize > 0) {
            final int[] ohashes = hashes;
            final Object[] okeyValues = keyValues;
            hashes = CasStrategy.EMPTY_HASHES;
            keyValues = CasStrategy.EMPTY_KEY_VALUES;
            count = 0;
            recycle(ohashes, okeyValues, osize);
        }
        // A positive count here means another thread inserted during clear.
        if (count > 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean containsKey(final Object key) {
        return indexOf(key) >= 0;
    }

    @Override
    public final boolean containsValue(final Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Finds the entry whose stored hash equals hash and whose key equals key, or returns a
     * negative insertion point. Equal hashes sit together, so after a hit with a different key it
     * scans forward and then backward. A miss returns ~end, the slot just past the run of equal
     * hashes. Example: for hashes [5, 5, 9] and a new key with hash 5, the search hits index 1,
     * the forward scan stops at 9 with end = 2, the backward scan checks 0, and the result is ~2.
     */
    public final int indexOfKey(final int hash, final Object key) {
        final int N = count;
        if (N == 0) {
            return -1;
        }
        final int index = binarySearch(hashes, hash, N);
        if (index < 0 || key.equals(keyValues[index << 1])) {
            return index;
        }
        int end = index + 1;
        while (end < N && hashes[end] == hash) {
            if (key.equals(keyValues[end << 1])) {
                return end;
            }
            end++;
        }
        int i = index - 1;
        while (i >= 0 && hashes[i] == hash) {
            if (key.equals(keyValues[i << 1])) {
                return i;
            }
            i--;
        }
        return ~end;
    }

    public final int indexOf(final Object key) {
        // A null key is looked up with its own scan because key.equals cannot be called on it.
        return key == null ? indexOfNull() : indexOfKey(key.hashCode(), key);
    }

    @Override
    public final Set entrySet() {
        // Created on first use, then reused, so the same set object is returned every time.
        if (viewHolder == null) {
            viewHolder = new CollectionHelper(this);
        }
        final CollectionHelper helper = viewHolder;
        if (helper.entrySet == null) {
            helper.entrySet = new MapCollectionView(helper, 0);
        }
        return helper.entrySet;
    }

    @Override
    public final boolean equals(final Object object) {
        // Compares with any Map: sizes must match, and each of this map's values must equal the
        // other's value for the same key. A null value counts only if the other map really
        // contains the key.
        boolean result = true;
        if (this != object) {
            if (object instanceof SortedArrayMap) {
                final SortedArrayMap map = (SortedArrayMap) object;
                if (count != map.count) {
                    result = false;
                } else {
                    try {
                        for (int i = 0; i < count; ++i) {
                            final Object key = keyValues[i << 1];
                            final Object value = keyValues[(i << 1) + 1];
                            final Object hisValue = map.get(key);
                            if (value == null) {
                                if (hisValue != null || !map.containsKey(key)) {
                                    return false;
                                }
                            } else if (!value.equals(hisValue)) {
                                return false;
                            }
                        }
                    } catch (final NullPointerException ignored) {
                        return false;
                    } catch (final ClassCastException ignored) {
                        return false;
                    }
                }
            } else if (object instanceof Map) {
                final Map map = (Map) object;
                if (count != map.size()) {
                    result = false;
                } else {
                    try {
                        for (int i = 0; i < count; ++i) {
                            final Object key = keyValues[i << 1];
                            final Object value = keyValues[(i << 1) + 1];
                            final Object hisValue = map.get(key);
                            if (value == null) {
                                if (hisValue != null || !map.containsKey(key)) {
                                    return false;
                                }
                            } else if (!value.equals(hisValue)) {
                                return false;
                            }
                        }
                    } catch (final NullPointerException ignored) {
                        return false;
                    } catch (final ClassCastException ignored) {
                        return false;
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public final int indexOfNull() {
        final int N = count;
        if (N == 0) {
            return -1;
        }
        // A null key is always stored with hash 0, so its lookup scans the run of zero hashes for
        // a null key slot.
        final int index = binarySearch(hashes, 0, N);
        if (index < 0 || keyValues[index << 1] == null) {
            return index;
        }
        int end = index + 1;
        while (end < N && hashes[end] == 0) {
            if (keyValues[end << 1] == null) {
                return end;
            }
            end++;
        }
        int i = index - 1;
        while (i >= 0 && hashes[i] == 0) {
            if (keyValues[i << 1] == null) {
                return i;
            }
            i--;
        }
        return ~end;
    }

    public final int indexOfValue(final Object object) {
        // Values are not sorted, so this is a linear scan of the odd slots. The slot index i
        // becomes entry index i >> 1; for example slot 5 is entry 2.
        final int N = count * 2;
        final Object[] kv = keyValues;
        if (object == null) {
            for (int i = 1; i < N; i += 2) {
                if (kv[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < N; i += 2) {
                if (object.equals(kv[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    @Override
    public final Object get(final Object key) {
        final int index = indexOf(key);
        // A missing key and a key mapped to null both return null.
        return index >= 0 ? keyValues[(index << 1) + 1] : null;
    }

    /**
     * Removes entry index and returns its value. The last entry gives the arrays back to the
     * cache. Otherwise the map shrinks only when capacity is above 8 and fewer than a third of the
     * slots were in use.
     */
    public final Object removeAt(final int index) {
        final Object oldValue = keyValues[(index << 1) + 1];
        final int osize = count;
        int nsize = 0;
        if (osize <= 1) {
            recycle(hashes, keyValues, osize);
            hashes = CasStrategy.EMPTY_HASHES;
            keyValues = CasStrategy.EMPTY_KEY_VALUES;
        } else {
            nsize = osize - 1;
            if (hashes.length > (BASE_SIZE * 2) && osize < (hashes.length / 3)) {
                // New capacity is 1.5 × osize, but never less than 8. Example: capacity 30 holding
                // 9 entries gives 9 < 10, so n = 9 + 4 = 13.
                final int n = (osize > (BASE_SIZE * 2)) ? (osize + (osize >> 1)) : (BASE_SIZE * 2);
                final int[] ohashes = hashes;
                final Object[] okeyValues = keyValues;
                allocate(n);
                // allocate may wait on the class lock, so the count is checked again before
                // copying from the old arrays.
                if (osize != count) {
                    throw new ConcurrentModificationException();
                }
                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(okeyValues, 0, keyValues, 0, index << 1);
                }
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, hashes, index, nsize - index);
                    System.arraycopy(okeyValues, (index + 1) << 1, keyValues, index << 1, (nsize - index) << 1);
                }
            } else {
                if (index < nsize) {
                    System.arraycopy(hashes, index + 1, hashes, index, nsize - index);
                    System.arraycopy(keyValues, (index + 1) << 1, keyValues, index << 1, (nsize - index) << 1);
                }
                // Nulls the slot freed at the end so the removed key and value are not kept
                // reachable.
                keyValues[nsize << 1] = null;
                keyValues[(nsize << 1) + 1] = null;
            }
        }
        if (osize != count) {
            throw new ConcurrentModificationException();
        }
        count = nsize;
        return oldValue;
    }

    @Override
    public final int hashCode() {
        // Uses the stored hashes as key hashes, so a null key contributes 0. Each entry adds
        // keyHash XOR valueHash, and the sum matches the Map.hashCode contract.
        final int[] ohashes = hashes;
        final Object[] kv = keyValues;
        int hash = 0;
        int i = 0;
        for (int v = 1, s = count; i < s; ++i, v += 2) {
            final Object value = kv[v];
            hash += (ohashes[i] ^ ((value == null) ? 0 : value.hashCode()));
        }
        return hash;
    }

    @Override
    public final boolean isEmpty() {
        return count <= 0;
    }

    @Override
    public final Set keySet() {
        if (viewHolder == null) {
            viewHolder = new CollectionHelper(this);
        }
        final CollectionHelper helper = viewHolder;
        if (helper.keySet == null) {
            helper.keySet = new MapCollectionView(helper, 1);
        }
        return helper.keySet;
    }

    @Override
    public final Object put(final Object key, final Object value) {
        // osize is kept so that any concurrent change made during allocate or the copy can be
        // detected before the insert.
        final int osize = count;
        int hash;
        int index;
        if (key == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOfKey(hash, key);
        }
        if (index >= 0) {
            // The key exists: only its value slot, at 2i+1, is replaced, and the old value is
            // returned.
            index = (index << 1) + 1;
            final Object old = keyValues[index];
            keyValues[index] = value;
            return old;
        }
        // Turns the encoded insertion point back into a slot index. For a hash collision this
        // lands after the existing run of equal hashes.
        index = ~index;
        if (osize >= hashes.length) {
            // Growth is 0..3 → 4, 4..7 → 8, and from 8 onward 1.5 × osize. Example: osize 8 gives
            // n = 12, and osize 12 gives 18.
            final int n = osize >= (BASE_SIZE * 2) ? (osize + (osize >> 1)) : osize >= BASE_SIZE ? (BASE_SIZE * 2) : BASE_SIZE;
            final int[] ohashes = hashes;
            final Object[] okeyValues = keyValues;
            allocate(n);
            if (osize != count) {
                throw new ConcurrentModificationException();
            }
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(okeyValues, 0, keyValues, 0, okeyValues.length);
            }
            // Hands the old arrays to the cache only after their contents were copied into the new
            // ones.
            recycle(ohashes, okeyValues, osize);
        }
        if (index < osize) {
            // Shifts entries from index onward up by one slot to open a gap for the new entry.
            System.arraycopy(hashes, index, hashes, index + 1, osize - index);
            System.arraycopy(keyValues, index << 1, keyValues, (index + 1) << 1, (count - index) << 1);
        }
        // The write happens only if nothing changed the map meanwhile and the slot lies inside the
        // current arrays.
        if (osize == count && index < hashes.length) {
            hashes[index] = hash;
            keyValues[index << 1] = key;
            keyValues[(index << 1) + 1] = value;
            count++;
            return null;
        }
        throw new ConcurrentModificationException();
    }

    @Override
    public final void putAll(final Map map) {
        // Grows once to count + map.size() up front, then inserts each entry through put. Keys
        // already present only have their values replaced, so the final size can be smaller than
        // nsize.
        final int N = map.size();
        final int nsize = count + N;
        final int ocount = count;
        final int[] ohashes = hashes;
        if (ohashes.length < nsize) {
            final Object[] okeyValues = keyValues;
            allocate(nsize);
            if (count > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ocount);
                System.arraycopy(okeyValues, 0, keyValues, 0, ocount << 1);
            }
            recycle(ohashes, okeyValues, ocount);
        }
        if (count != ocount) {
            throw new ConcurrentModificationException();
        }
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Object remove(final Object key) {
        // Returns null both when the key is absent and when its value was null.
        final int index = indexOf(key);
        return index >= 0 ? removeAt(index) : null;
    }

    @Override
    public final int size() {
        return count;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Starts with about 28 characters per entry, which avoids repeated buffer growth on
        // typical maps.
        final StringBuilder builder = new StringBuilder(count * 28);
        builder.append('{');
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                builder.append(", ");
            }
            Object value = keyValues[i << 1];
            // A map that contains itself is printed as "(this Map)" instead of recursing into its
            // own toString.
            if (value != this) {
                builder.append(value);
            } else {
                builder.append("(this Map)");
            }
            builder.append('=');
            value = keyValues[(i << 1) + 1];
            if (value != this) {
                builder.append(value);
            } else {
                builder.append("(this Map)");
            }
        }
        builder.append('}');
        return builder.toString();
    }

    @Override
    public final Collection values() {
        if (viewHolder == null) {
            viewHolder = new CollectionHelper(this);
        }
        final CollectionHelper helper = viewHolder;
        if (helper.values == null) {
            helper.values = new ValuesCollection(helper);
        }
        return helper.values;
    }
}
