/*
 * A SampleFilter that returns the sum of the last windowSize inputs, kept in a circular buffer and
 * summed in full on every call. With a window of 3, the inputs 1, 2, 3, 4 give 1, 3, 6, 9.
 */
package com.prinotor.crpexport;

public class MovingSumFilter extends SampleFilter
{
    protected int writeIndex = 0;

    protected long windowSum = 0;

    protected long window[];

    public MovingSumFilter(int windowSize)
    {
        // A window size of 0 makes the first update throw, because there is no slot to write.
        window = new long[windowSize];
    }

    @Override
    public long update(final long result)
    {
        window[writeIndex++] = result;

        windowSum = 0;
        for (int n = 0; n < window.length; ++n)
        {
            windowSum += window[n];
        }

        if (writeIndex >= window.length)
        {
            writeIndex = 0;
        }

        return windowSum;
    }

    @Override
    public void clear()
    {
        // writeIndex is not reset; with every slot zeroed, where writing resumes does not change
        // any sum.
        windowSum = 0;
        for (int n = 0; n < window.length; ++n)
        {
            window[n] = 0;
        }
    }
}
