/*
 * Base filter whose update passes each sample through unchanged and remembers it, while clear
 * zeroes that value.
 */
package com.prinotor.crpexport;

public class SampleFilter
{
    protected long value = 0;

    public long update(final long r)
    {
        value = r;
        return value;
    }

    public void clear()
    {
        value = 0;
    }
}
