/*
 * Turns raw samples into edge intervals for the next SampleHandler. Each sample is averaged with
 * the previous smoothed value. A rise to 200 or more, or a drop below -200, toggles inState, which
 * gives a hysteresis band between the two levels. The highest and lowest samples are tracked with
 * their indices; at a falling crossing the interval is the peak index minus the valley index, and
 * at a rising crossing it comes from the native calc. Intervals of up to 500 are forwarded, and a
 * true reply from the next handler ends the buffer.
 */
package com.prinotor.crpexport;

public class EdgeIntervalHandler implements SampleHandler2
{
    private long sampleIndex;

    private long lastValue;

    private long peakValue;

    private long peakIndex;

    private long valleyValue;

    private long valleyIndex;

    private boolean inState;

    private SampleHandler next;

    /**
     * Arguments passed to the native calc2 on every falling crossing.
     */
    int calcParamA = 3212;

    int calcParamB = 7753;

    /**
     * Shared by all instances and compared with the calc2 result; a mismatch makes handle return
     * false for the rest of the buffer.
     */
    public static float expectedLevel = 0;

    private MRReaderNative reader = new MRReaderNative();

    private char[] buffer = new char[1024];

    public EdgeIntervalHandler(SampleHandler handler)
    {
        next = handler;
    }

    private boolean processSamples(final short[] samples, final int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            // average with the previous smoothed value
            long sample = (samples[i] + lastValue) / 2;
            int result = -1;

            // For example, a raw 300 after a smoothed 100 gives 200, which is enough to enter the
            // high state.
            if (!inState && sample >= 200)
            {
                inState = true;

                // A valley followed by a peak must both exist before a rising crossing yields an
                // interval; the consumed peak is then cleared.
                if (peakIndex < valleyIndex && peakIndex != 0 && valleyIndex != 0)
                {
                    result = (int) reader.calc(0, valleyIndex, peakIndex);
                    peakIndex = 0;
                    peakValue = 0;
                }
            }
            else if (inState && sample < -200)
            {
                short ret = reader.calc2(0, calcParamA, calcParamB);
                if (expectedLevel != ret)
                {
                    return false;
                }
                inState = false;

                if (valleyIndex < peakIndex && valleyIndex != 0 && peakIndex != 0)
                {
                    result = (int) (peakIndex - valleyIndex);
                    valleyIndex = 0;
                    valleyValue = 0;
                }
            }

            // Intervals above 500 samples are dropped silently and the state carries on.
            if (result != -1 && result <= 500)
            {
                if (next.handle(result))
                {
                    return true;
                }
            }

            // The extremes only move outward, so each one stays the running maximum or minimum
            // until it is consumed at a crossing.
            if (sample > peakValue)
            {
                peakValue = sample;
                peakIndex = sampleIndex;
            }
            else if (sample < valleyValue)
            {
                valleyValue = sample;
                valleyIndex = sampleIndex;
            }

            lastValue = sample;
            ++sampleIndex;
        }

        return false;
    }

    protected void resetState()
    {
        sampleIndex = 0;
        peakValue = 0;
        peakIndex = 0;
        valleyValue = 0;
        valleyIndex = 0;
        lastValue = 0;
        inState = false;
        next.reset();
    }

    @Override
    public boolean handle(final short[] samples, int sampleCount)
    {
        return processSamples(samples, sampleCount);
    }

    @Override
    public void reset()
    {
        resetState();
    }

}
