/**
 * Stand-in for the reader library's native part (its .so is not in the tree and cannot be had): only the members the
 * handlers call. calc is the edge arithmetic the handlers also do inline (later index less earlier). calc2 is the
 * library's own check, made with fixed arguments on every falling edge; this stand-in cannot pass it, so it always
 * refuses (answers a level no handler expects) and the handlers stop there.
 */
package com.prinotor.crpexport;

public class MRReaderNative
{
    public long calc(int mode, long later, long earlier)
    {
        return later - earlier;
    }

    public short calc2(int mode, int p, int q)
    {
        return -1;
    }
}
