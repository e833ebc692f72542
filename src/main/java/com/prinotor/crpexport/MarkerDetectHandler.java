/*
 * Detects a sustained loud signal. It counts samples above highLevel and forgives gaps of up to
 * maxLowCount quieter samples. Once more than maxHighCount loud samples have built up, it reports
 * the single byte 'R' to the listener and starts counting again. handle always returns false, so
 * it never stops a buffer early.
 */
package com.prinotor.crpexport;

public class MarkerDetectHandler implements SampleHandler2
{

    /**
     * These limits are static, so changing them affects every instance.
     */
    public static short highLevel = 1200; 

    public static int maxHighCount = 1200;

    public static int maxLowCount = 400;

    OnReadListener listener;

    int highCount = 0;

    int lowCount = 0;

    public MarkerDetectHandler(OnReadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean handle(final short[] samples, int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            // This check runs before the current sample is counted, so a gap longer than
            // maxLowCount clears the counts on the following sample.
            if (lowCount > maxLowCount)
            {
                reset();
            }

            if (samples[i] > highLevel)
            {
                ++highCount;
                // Any loud sample forgives the quiet gap so far, while highCount keeps
                // accumulating.
                lowCount = 0;
            }
            else
            {
                ++lowCount;
            }

            if (highCount > maxHighCount)
            {
                byte[] buffer = new byte[1];
                buffer[0] = 'R';
                listener.onMRRead(buffer, (short) 1);
                reset();
            }
        }

        return false;
    }

    @Override
    public void reset()
    {
        highCount = 0;
        lowCount = 0;
    }

}
