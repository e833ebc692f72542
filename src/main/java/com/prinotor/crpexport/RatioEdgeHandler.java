package com.prinotor.crpexport;

/**
 * Works like EdgeIntervalHandler, but it smooths through a pluggable filter, uses a configurable
 * threshold, and adds a ratio test against the opposite extreme.
 */
public class RatioEdgeHandler implements SampleHandler2
{
    private long threshold;

    private long sampleIndex;

    private long lastValue;

    private long peakValue;

    private long peakIndex;

    private long valleyValue;

    private long valleyIndex;

    private boolean inState;

    private SampleHandler next;

    private SampleFilter filter;

    private MRReaderNative reader = new MRReaderNative();

    private String tag;

    private double ratio = 0.6;

    public static float expectedLevel = 0;

    public RatioEdgeHandler(SampleHandler handler, SampleFilter firFilter, long threshold)
    {
        next = handler;
        filter = firFilter;
        this.threshold = threshold;
        tag = String.format("[Handler2 %d]", threshold);
    }

    private boolean processSamples(final short[] samples, final int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            long sample = filter.update(samples[i]);
            int result = -1;

            // A rise only counts once a negative valley has been seen and the sample exceeds 60%
            // of its magnitude; for example, with a valley of -1000 the rise needs more than 600
            // and at least the threshold.
            if (!inState && sample >= threshold && sample > -valleyValue * ratio && valleyValue < 0)
            {
                inState = true;

                if (peakIndex < valleyIndex && peakIndex != 0 && valleyIndex != 0)
                {
                    result = (int) reader.calc(0, valleyIndex, peakIndex);
                    peakIndex = 0;
                    peakValue = 0;
                }

            }
            else if (inState && sample < -threshold)
            {

                short ret = reader.calc2(0, 211, 3123);
                if (expectedLevel != ret)
                {
                    return false;
                }

                // Passing -threshold on its own does not leave the state; the sample must also
                // fall below 60% of the current positive peak, so small dips inside a pulse are
                // ignored.
                if (sample < -peakValue * ratio && peakValue > 0)
                {
                    inState = false;

                    if (valleyIndex < peakIndex && valleyIndex != 0 && peakIndex != 0)
                    {
                        result = (int) (peakIndex - valleyIndex);
                        valleyIndex = 0;
                        valleyValue = 0;
                    }
                }
            }

            // The cap of 500 matches the other edge handlers.
            if (result != -1 && result <= 500)
            {
                if (next.handle(result))
                {
                    return true;
                }
            }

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
        // The filter is cleared as well, so smoothing does not carry samples over from before the
        // reset.
        next.reset();
        filter.clear();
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
