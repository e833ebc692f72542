/*
 * Turns raw samples into pulse intervals for the next SampleHandler, and can also write each
 * sample to a text file. Outside a pulse it tracks the most negative sample; inside a pulse, the
 * most positive. A pulse starts when a sample reaches 200 and exceeds 40% of the last negative
 * extreme's magnitude, and it ends below -200 past the mirrored 40% level. At each crossing, an
 * interval is derived from the extreme indices. Intervals of up to 500 go to the next handler,
 * whose true reply ends the buffer, and more than 250 samples without a new extreme reset
 * everything.
 */
package com.prinotor.crpexport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDumpHandler implements SampleHandler2
{
    private long sampleIndex;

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

    private FileOutputStream dumpStream = null;

    /**
     * Writing to the dump file happens only while this counter is at least 1.
     */
    private int dumpCount = 0;

    public FileDumpHandler(SampleHandler handler)
    {
        next = handler;
    }

    private boolean processSamples(final short[] samples, int sampleCount)
    {
        for (int i = 0; i < sampleCount; i++)
        {
            long sample = samples[i];

            // Each raw sample is written as a decimal line to a text file, which is opened with a
            // start marker on first use. After the counter passes 50000, an end marker is written,
            // the file is closed and the counter returns to 0, so writing stops.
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
                
				if(dumpCount++ > 50000){
                	try {
						dumpStream.write("end\n".getBytes());
						dumpStream.close();
					} catch (IOException e) {
					}
                	dumpStream = null;
                	dumpCount = 0;
                }
            }
            int interval = -1;
            // For example, with a valley of -1000 the sample must be at least 200 and above 400 to
            // start a pulse.
            if (!inPulse && sample >= 200 && valleyValue < 0 && sample > -valleyValue * 0.4)
            {
                inPulse = true;
                runCount = 0;

                // The valley must follow the peak for a half-cycle to close. The native calc
                // receives both indices, and the consumed peak is cleared.
                if (peakIndex < valleyIndex && peakIndex != 0 && valleyIndex != 0)
                {
                    interval = (int) reader.calc(0, valleyIndex, peakIndex);
                    peakIndex = 0;
                    peakValue = 0;
                }

            }
            else if (inPulse && sample < -200)
            {
                // The native result is checked against expectedLevel; a mismatch drops the rest of
                // the buffer with the state kept.
                short ret = reader.calc2(0, 393827, 346);
                if (expectedLevel != ret)
                {
                    return false;
                }

                // With a peak of 1500, the sample must fall below -600 to end the pulse.
                if (peakValue > 0 && sample < -peakValue * 0.4)
                {
                    inPulse = false;
                    runCount = 0;

                    if (valleyIndex < peakIndex && valleyIndex != 0 && peakIndex != 0)
                    {
                        // The interval is the number of samples from the valley to the later peak.
                        interval = (int) (peakIndex - valleyIndex);
                        valleyIndex = 0;
                        valleyValue = 0;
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

            // The reset runs before this sample is tracked, so the sample can seed the new
            // extreme.
            if (runCount > 250)
            {
                resetState();
            }

            if (inPulse)
            {
                // A new maximum counts only while runCount is below 2. After two samples without
                // growth, the peak stays frozen until the next crossing.
                if (runCount < 2 && sample > peakValue)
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
            else
            {
                // Outside a pulse the same two-sample freeze applies to the most negative sample.
                if (runCount < 2 && sample < valleyValue)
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
