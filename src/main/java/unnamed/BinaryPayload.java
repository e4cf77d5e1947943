package unnamed;

public final class BinaryPayload
{
    public final int type;
    public final byte[] data;
    public final boolean compressed;

    public BinaryPayload(int type, byte[] data, boolean compressed)
    {
        this.type = type;
        this.data = data;
        this.compressed = compressed;
    }
}
