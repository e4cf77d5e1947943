/*
 * Base of ParcelWriter: the three caches shared by a writer and its children, and the operations
 * that a tagged parcel format provides.
 */
package unnamed;

public abstract class TaggedParcel
{
    public final SortedArrayMap readCache;
    public final SortedArrayMap writeCache;
    public final SortedArrayMap classCache;

    public TaggedParcel(SortedArrayMap readCache, SortedArrayMap writeCache, SortedArrayMap classCache)
    {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    /** A writer for a nested section, sharing this one's caches. */
    public abstract TaggedParcel childWriter();

    /** Moves to the section with this tag; false when it is not there. */
    public abstract boolean skipToTag(int tag);

    /** Closes the open section and opens one with this id. */
    public abstract void startSection(int sectionId);
}
