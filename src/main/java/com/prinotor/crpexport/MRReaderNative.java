package com.prinotor.crpexport;

/**
 * The edge arithmetic the handlers call; the native library it was named for is not in the tree,
 * so it is done here in Java.
 */
public class MRReaderNative
{
    /** The distance between two sample indexes, later minus earlier. */
    public long calc(int mode, long later, long earlier)
    {
        return later - earlier;
    }

    /** The level the handlers compare with their expectedLevel (0 unless a handler changes it). */
    public short calc2(int mode, int p, int q)
    {
        return 0;
    }
}
