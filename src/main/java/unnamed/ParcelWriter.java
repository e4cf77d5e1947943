/*
 * Writes tagged sections into a Parcel. Each section starts with a length and a tag header, and
 * the length is patched in once the next section opens. A cursor, bounded by the start and end
 * positions, walks those headers to find a tag. Child writers begin at the parcel's current
 * position, share the three caches and indent the prefix by two spaces.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends TaggedParcel
{
    public final Parcel parcel;
    /**
     * The bounds of the region the cursor may scan; the cursor holds the next section header to
     * read.
     */
    public final int endPosition, startPosition;
    public int position;
    /**
     * Maps each section id to the parcel position of its header, so the length can be patched in
     * later.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no section is open and no tag has been read yet.
     */
    public int openSection = -1, currentTag = -1;

    public final String prefix;

    public ParcelWriter(Parcel parcel) { this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new SortedArrayMap(), new SortedArrayMap(), new SortedArrayMap()); }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String prefix,
                        SortedArrayMap readCache, SortedArrayMap writeCache, SortedArrayMap classCache)
    {
        super(readCache, writeCache, classCache);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        position = startPosition;
        this.prefix = prefix;
    }

    /**
     * A child whose parent has not moved keeps the parent's end bound. Otherwise the child ends
     * where the parent's cursor stands.
     */
    @Override public final ParcelWriter childWriter()  {  Parcel p = parcel;  return new ParcelWriter(p, p.dataPosition(), position == startPosition ? endPosition : position,
                                                                                                        prefix + "  ", readCache, writeCache, classCache);  }

    // Walks the sections (each: length, tag) until the wanted tag or the end; tags are ordered by their decimal text.
    @Override public final boolean skipToTag(int tag)  {  while(position < endPosition && currentTag != tag)  {
                                                                // When the current tag is 9 and the wanted tag is
                                                                // 10, "9" sorts after "10", so the search gives up.
                                                                if(String.valueOf(currentTag).compareTo(String.valueOf(tag)) > 0) return false;
                                                                parcel.setDataPosition(position);
                                                                // The stored length covers the header as well. A
                                                                // section starting at 100 with length 40 moves the
                                                                // cursor to 140. A length of 0 marks the last,
                                                                // still open section, so the walk ends there.
                                                                int len = parcel.readInt();  currentTag = parcel.readInt();  position = len == 0 ? endPosition : position + len;  }
                                                            return currentTag == tag;  }

    // Closes the open section by writing its length into its header, then opens a new one.
    @Override public final void startSection(int sectionId) { int open = openSection;  SparseIntArray sa = offsets;  Parcel p = parcel;
                                                                // The previous section's length is its header
                                                                // position subtracted from the current end. The
                                                                // write position is then restored.
                                                                if(open >= 0)  {  int prev = sa.get(open), pos = p.dataPosition();
                                                                                  p.setDataPosition(prev);  p.writeInt(pos - prev);
                                                                                  p.setDataPosition(pos);  }
                                                                openSection = sectionId;  sa.put(sectionId, p.dataPosition());
                                                                // A zero placeholder is written for the length,
                                                                // followed by the section id.
                                                                p.writeInt(0);  p.writeInt(sectionId);  }
}
