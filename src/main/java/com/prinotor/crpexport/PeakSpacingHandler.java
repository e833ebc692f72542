package com.prinotor.crpexport;

/**
 * Tracks alternating extremes on raw samples and confirms each one only after four later samples
 * fail to beat it.
 */
public class PeakSpacingHandler implements SampleHandler2
{
    private long sampleIndex;

    @SuppressWarnings("unused")
    private long lastValue;

    private long peakValue;

    private long peakIndex;

    private long valleyValue;

    private long valleyIndex;

    private int runCount;

    private boolean inPulse;

    private SampleHandler next;

    public static float expectedLevel = 0;

    private MRReaderNative reader = new MRReaderNative();

    public PeakSpacingHandler(SampleHandler handler)
    {
        next = handler;
    }

    private boolean processSamples(final short[] samples, int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            long sample = samples[i];
            int interval = -1;
            // This compares against peakValue being negative, which is the opposite pairing from
            // the other handlers, so the sign conventions here must be kept together with the
            // updates below.
            if (!inPulse && sample >= 200 && peakValue < 0 && 
                    sample > -peakValue * 0.4)
            {
                inPulse = true;
                runCount = 0;

                if (valleyIndex < peakIndex && valleyIndex != 0 && peakIndex != 0)
                {
                    interval = (int) reader.calc(0, peakIndex, valleyIndex);
                    valleyIndex = 0;
                    valleyValue = 0;
                }

            }
            else if (inPulse && sample < -200)
            {
                short ret = reader.calc2(0, 994432, 26234);
                if (expectedLevel != ret)
                {
                    return false;
                }

                if (valleyValue > 0 && sample < -valleyValue * 0.4)
                {
                    inPulse = false;
                    runCount = 0;

                    if (peakIndex < valleyIndex && peakIndex != 0 && valleyIndex != 0)
                    {
                        interval = (int) (valleyIndex - peakIndex);
                        peakIndex = 0;
                        peakValue = 0;
                    }
                }
            }

            if (interval != -1 && interval <= 500)
            {
                if (next.handle(interval))
                {
                    return true;
                }
            }

            // After more than 250 confirming samples without an edge, all state resets, including
            // the downstream handler.
            if (runCount > 250)
            {
                resetState();
            }

            if (inPulse)
            {
                // Once four samples have failed to beat the extreme, the extreme is frozen and
                // runCount only grows, which eventually leads to the 250-sample reset.
                if (runCount >= 4 || sample <= valleyValue)
                {
                    // The counter only starts after some extreme has been recorded, so a flat
                    // start never triggers the reset.
                    if (valleyIndex != 0)
                    {
                        ++runCount;
                    }
                }
                else
                {
                    valleyValue = sample;
                    valleyIndex = sampleIndex;
                    runCount = 0;
                }
            }
            else
            {
                if (runCount >= 4 || sample >= peakValue)
                {
                    if (peakIndex != 0)
                    {
                        ++runCount;
                    }
                }
                else
                {
                    peakValue = sample;
                    peakIndex = sampleIndex;
                    runCount = 0;
                }
            }

            lastValue = sample;
            ++sampleIndex;
        }

        return false;
    }

    protected void resetState()
    {
        sampleIndex = 0;
        valleyValue = 0;
        valleyIndex = 0;
        peakValue = 0;
        peakIndex = 0;
        runCount = 0;

        lastValue = 0;
        inPulse = false;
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
