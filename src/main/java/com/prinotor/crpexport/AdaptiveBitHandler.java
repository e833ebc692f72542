/*
 * Turns raw PCM samples into a bit stream for the next SampleHandler by locking onto the signal's
 * bit period and then reading one bit per period. Each sample first goes through the SampleFilter.
 * In the idle state the code measures the spacing between alternating negative and positive
 * extremes, and adopts their mean as the period once three spacings agree. From then on it
 * alternates between two states. Edge2Bit looks for the strongest sample inside a window after the
 * last edge. Bit2Edge turns that sample into a bit by comparing its sign with the previous edge. A
 * true result from the next handler ends the current buffer, and reset clears this handler, the
 * next handler and the filter.
 */
package com.prinotor.crpexport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdaptiveBitHandler implements SampleHandler2
{
    /**
     * Counts samples since the last resetState and stamps every recorded extreme; an index of 0 is
     * treated everywhere as "nothing recorded".
     */
    private long sampleIndex;

    private long lastEdgeIndex;

    /**
     * Despite the name, this holds the most negative filtered sample seen while not in a pulse;
     * peakIndex is where it occurred.
     */
    private long peakValue;

    private long peakIndex;

    /**
     * Holds the most positive filtered sample seen while in a pulse; valleyIndex is where it
     * occurred.
     */
    private long valleyValue;

    private long valleyIndex;

    private SampleHandler next;

    private SampleFilter filter;

    /**
     * One of ADAPT_Idle, ADAPT_Edge2Bit or ADAPT_Bit2Edge, starting and resetting to ADAPT_Idle.
     */
    private int state;

    /**
     * The signed sample with the largest magnitude found so far in the current bit window, with
     * candidateIndex 0 meaning none yet.
     */
    private long candidateValue;

    private long candidateIndex;

    /**
     * Samples seen since the tracked extreme last grew; it is only counted once an extreme exists.
     */
    private int runCount;

    private long threshold;

    private MRReaderNative reader = new MRReaderNative();

    /**
     * Bounds on the ratio between consecutive intervals that must hold before a bit period is
     * accepted.
     */
    private float minRatio = 0.7f;

    private float maxRatio = 1.3f;

    /**
     * The bit window runs from minBitRatio to maxBitRatio times averageInterval past
     * lastEdgeIndex.
     */
    private float minBitRatio = 0.9f;

    private float maxBitRatio = 1.3f;

    private long prevBitValue;

    private long prevInterval;

    private long lastInterval;

    /**
     * The current bit period in samples; it is 0 until period acquisition succeeds.
     */
    private float averageInterval;

    private String tag;

    /**
     * Weight of the old average when a new bit interval is folded in. With weight 2, average 30
     * and interval 33, the result is (60 + 33) / 3 = 31.
     */
    private int averageWeight = 2;

    static final int ADAPT_Idle = 0;

    static final int ADAPT_Edge2Bit = 1;

    static final int ADAPT_Bit2Edge = 2;

    private boolean inPulse;

    /**
     * Shared by all instances; it is compared with the native calc2 result on every falling
     * crossing in idle mode.
     */
    public static float expectedLevel = 0;

    private FileOutputStream dumpStream = null;

    /**
     * Writing to the dump file happens only while this counter is at least 1.
     */
    private int dumpCount = -1;
    
    public AdaptiveBitHandler(SampleHandler handler, float minRatio, float maxRatio, float minBitRatio, float maxBitRatio, int averageWeight, SampleFilter firFilter, long threshold)
    {
        next = handler;
        this.minRatio = minRatio;
        this.maxRatio = maxRatio;
        this.minBitRatio = minBitRatio;
        this.maxBitRatio = maxBitRatio;
        this.averageWeight = averageWeight;
        filter = firFilter;
        this.threshold = threshold;
        tag = String.format("[Handler6 %d]", threshold);
    }

    private boolean processSamples(final short[] samples, final int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            long sample = filter.update(samples[i]);
            long absoluteSampleValue = Math.abs(sample);

            // Each filtered sample is written as a decimal line to a text file, which is opened
            // with a start marker on first use. Once the counter passes 10000, an end marker is
            // written, the file is closed and the counter drops to 0, so writing stops.
            if (dumpCount >= 1)
            {
                try
                {
                    if (dumpStream == null)
                    {
                        File file = new File("/sdcard/" + "test.txt");
                        try
                        {
                            dumpStream = new FileOutputStream(file);
                            dumpStream.write("start\n".getBytes());
                        }
                        catch (Exception ex)
                        {
                            Log.i("EX", ex.getMessage());
                        }

                    }
                    dumpStream.write(String.format("%d\n", sample).getBytes());
                }
                catch (IOException e)
                {
                }
				if(dumpCount++ > 10000){
                	try {
						dumpStream.write("end\n".getBytes());
						dumpStream.close();
					} catch (IOException e) {
					}
                	dumpStream = null;
                	dumpCount = 0;
                }
            }

            long result = -1;

            switch (state)
            {
                case ADAPT_Bit2Edge:
                    // This state only uses the candidate picked by Edge2Bit; the current sample's
                    // value is not examined.
                    int bit = -1;
                    // A bit needs an earlier edge that lies before the candidate. Otherwise the
                    // candidate only becomes the reference edge and nothing is emitted.
                    if (lastEdgeIndex > 0 && lastEdgeIndex < candidateIndex)
                    {
                        result = candidateIndex - lastEdgeIndex;

                        // same polarity as the previous bit edge gives 1
                        if ((candidateValue > 0 && prevBitValue > 0) || (candidateValue < 0 && prevBitValue < 0))
                        {
                            bit = 1;
                        }
                        else
                        {
                            bit = 0;
                        }

                        if (MRReader.log_fsk)
                        {
                            String debug = String.format("Avg %.0f  Bit %d  Result %d  PreVal %d  CurVal %d",
                                    averageInterval, bit, result, prevBitValue, candidateValue);
                            Log.i(tag, debug);
                        }

                        // The interval just measured is folded into the period so the window
                        // follows gradual speed changes.
                        averageInterval = (averageInterval * averageWeight + result) / (averageWeight + 1.0f);
                    }

                    // The candidate always becomes the new edge, so the next window is measured
                    // from it.
                    lastEdgeIndex = candidateIndex;
                    prevBitValue = candidateValue;
                    candidateIndex = 0;
                    candidateValue = 0;
                    state = ADAPT_Edge2Bit;

                    // A true return from the next handler stops processing of this buffer at once,
                    // and sampleIndex is not advanced for this sample.
                    if (bit >= 0 && next.handle(bit))
                    {
                        return true;
                    }
                    break;

                case ADAPT_Edge2Bit:
                    // Samples before the window opens are ignored. With an average of 30 and
                    // minBitRatio 0.9, that is everything before lastEdgeIndex + 27.
                    if (sampleIndex < lastEdgeIndex + (long) (averageInterval * minBitRatio))
                    {
                        break;
                    }

                    // The window closes once it is past maxBitRatio times the average, or once two
                    // samples have failed to beat the candidate. With no candidate at that point,
                    // sync is lost and everything resets.
                    if (sampleIndex > lastEdgeIndex + (long) (averageInterval * maxBitRatio) || runCount >= 2)
                    {
                        if (candidateIndex != 0)
                        {
                            runCount = 0;
                            state = ADAPT_Bit2Edge;
                        }
                        else
                        {
                            resetState();
                        }
                        break;
                    }

                    // The comparison uses magnitude, but the signed value is stored, because
                    // Bit2Edge needs its sign.
                    if (runCount < 2 && absoluteSampleValue > Math.abs(candidateValue))
                    {
                        candidateValue = sample;
                        candidateIndex = sampleIndex;
                        runCount = 0;
                    }
                    else if (candidateIndex != 0)
                    {
                        ++runCount;
                    }

                    break;

                case ADAPT_Idle:
                    // In a pulse the most positive sample is tracked; outside one, the most
                    // negative. Once runCount reaches 2 the extreme freezes until the next
                    // crossing resets runCount.
                    if (inPulse)
                    {
                        if (runCount < 2 && sample > valleyValue)
                        {
                            valleyValue = sample;
                            valleyIndex = sampleIndex;
                            runCount = 0;
                        }
                        else
                        {
                            if (valleyIndex != 0)
                            {
                                ++runCount;
                            }
                        }
                    }
                    else
                    {
                        if (runCount < 2 && sample < peakValue)
                        {
                            peakValue = sample;
                            peakIndex = sampleIndex;
                            runCount = 0;
                        }
                        else
                        {
                            if (peakIndex != 0)
                            {
                                ++runCount;
                            }
                        }
                    }

                    // More than 500 samples without a crossing resets the handler.
                    if (runCount <= 500)
                    {

                        // A rising crossing needs the sample to reach threshold and to exceed 60%
                        // of the negative extreme's magnitude. With peakValue -1000, the sample
                        // must be above 600.
                        if (!inPulse && sample >= threshold && peakValue < 0 && sample > -peakValue * 0.6)
                        {
                            inPulse = true;
                            runCount = 0;

                            // A negative extreme followed by a positive one closes a half-cycle.
                            // The result comes from the native calc with both indices, and the
                            // positive extreme becomes the last edge.
                            if (valleyIndex < peakIndex && valleyIndex != 0 && peakIndex != 0)
                            {
                                result = (int) reader.calc(0, peakIndex, valleyIndex);
                                valleyIndex = 0;
                                valleyValue = 0;

                                lastEdgeIndex = peakIndex;
                                prevBitValue = peakValue;
                            }

                        }
                        else if (inPulse && sample < -threshold)
                        {
                            // The native result is checked against expectedLevel. On a mismatch
                            // the rest of the buffer is dropped with the state kept, and false is
                            // returned.
                            short ret = reader.calc2(0, 32211, 83123);
                            if (expectedLevel != ret)
                            {
                                return false;
                            }

                            // The falling crossing must go below the negated 60% of the positive
                            // extreme.
                            if (valleyValue > 0 && sample < -valleyValue * 0.6)
                            {
                                inPulse = false;
                                runCount = 0;

                                if (peakIndex < valleyIndex && peakIndex != 0 && valleyIndex != 0)
                                {
                                    // The interval is the distance from the negative extreme to
                                    // the following positive one.
                                    result = (int) (valleyIndex - peakIndex);
                                    peakIndex = 0;
                                    peakValue = 0;

                                    lastEdgeIndex = valleyIndex;
                                    prevBitValue = valleyValue;
                                }
                            }
                        }

                        // An interval above 500 samples is too long to belong to the signal, so
                        // the handler resets.
                        if (result > 500)
                        {
                            resetState();
                            break;
                        }

                        // three intervals of similar length select the bit period
                        if (result != -1 && prevInterval > 0 && lastInterval > 0 && result > 0)
                        {
                            // Example with ratios 0.7 to 1.3 and intervals 30, 33 and 31: 30/33 =
                            // 0.91 and 33/31 = 1.06 both pass, so the period becomes 31.33.
                            float mr1 = (float) prevInterval / (float) lastInterval;
                            if (mr1 >= minRatio && mr1 <= maxRatio)
                            {
                                float mr2 = (float) lastInterval / result;
                                if (mr2 >= minRatio && mr2 <= maxRatio)
                                {
                                    averageInterval = ((float) prevInterval + (float) lastInterval + (float) result) / 3;

                                    if (MRReader.log_fsk)
                                    {
                                        Log.i(tag, String.format("Avg Selected  %f", averageInterval));
                                    }

                                    // The edge that produced result is already in lastEdgeIndex,
                                    // so bit windows start from it.
                                    state = ADAPT_Edge2Bit;
                                    candidateValue = 0;
                                    candidateIndex = 0;
                                    runCount = 0;
                                }
                            }
                        }

                        // Keeps the two most recent intervals for the next three-way comparison.
                        if (result != -1)
                        {
                            prevInterval = lastInterval;
                            lastInterval = result;
                        }
                    }
                    else
                    {
                        resetState();
                    }
                    break;

            }

            ++sampleIndex;
        }

        return false;
    }

    protected void resetState()
    {
        // Resetting sampleIndex restarts all indices. Clearing the next handler and the filter as
        // well keeps stale history out of the next read.
        sampleIndex = 0;

        valleyValue = 0;
        valleyIndex = 0;

        peakValue = 0;
        peakIndex = 0;

        runCount = 0;

        state = ADAPT_Idle;
        prevBitValue = 0;
        lastEdgeIndex = 0;
        candidateValue = 0;
        candidateIndex = 0;
        averageInterval = 0;
        prevInterval = 0;
        lastInterval = 0;
        inPulse = false;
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
