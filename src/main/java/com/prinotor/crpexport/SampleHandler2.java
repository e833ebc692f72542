package com.prinotor.crpexport;

/**
 * A stage that consumes sampleCount PCM samples per call and returns true to stop the buffer
 * early; reset clears its state.
 */
public interface SampleHandler2
{
    public boolean handle(final short[] samples, int sampleCount);

    public void reset();
}
