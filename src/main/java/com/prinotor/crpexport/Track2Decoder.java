/*
 * Decodes a stream of intervals into characters of a five-bit, odd-parity code and hands the
 * completed string to the listener. processSample first waits for a fixed run of short and long
 * intervals. It then reads each bit as either two short intervals, giving 1, or one long interval,
 * giving 0, relative to a running averagePeriod. Bits are packed least significant first into
 * currentByte, and decodeChar turns each group of five into a character, handling ';' as the start
 * and '?' as the end. A true return marks a finished read, and reset clears all progress.
 */
package com.prinotor.crpexport;

import android.util.Log;

public class Track2Decoder implements SampleHandler
{
    private long lastSample;

    private float averagePeriod;

    private short state;

    private long bitCount;

    private byte currentByte;

    private OnReadListener listener;

    private short charCount;

    private byte charBuffer[] = new byte[1024];

    private String tag = "T2ISO7811CodeHandler";
    
    private float tolerancePercent;

    /**
     * Field initializers run while tolerancePercent is still 0, giving 1.0 and 2.0; the
     * constructor recomputes all four ratios.
     */
    private float shortMinRatio = 1.0f - tolerancePercent;

    private float shortMaxRatio = 1.0f + tolerancePercent;

    private float longMinRatio = 2.0f - tolerancePercent;

    private float longMaxRatio = 2.0f + tolerancePercent;

    public Track2Decoder(OnReadListener listener, String tag, float tolerancePercent)
    {
        this.listener = listener;
        this.tag = tag;
        // The argument is a percentage. For example, 30 becomes 0.3, giving a short maximum of 1.3
        // and a long minimum of 1.7.
        this.tolerancePercent = tolerancePercent / 100.0f;
        shortMinRatio = 1.0f - this.tolerancePercent;
        shortMaxRatio = 1.0f + this.tolerancePercent;
        longMinRatio = 2.0f - this.tolerancePercent;
        longMaxRatio = 2.0f + this.tolerancePercent;
    }

    private boolean decodeChar(byte bits)
    {
        byte[] charset = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>',
                '?' };

        // each five-bit character carries odd parity
        byte oddCount = (byte) (((bits >> 4) & 1) + ((bits >> 3) & 1) + ((bits >> 2) & 1)
                + ((bits >> 1) & 1) + (bits & 1));
        // Even parity resets the whole decoder, including sync.
        if ((oddCount % 2) != 1)
        {
            reset();
            return false;
        }

        // Only the low four bits choose the character; the fifth bit exists to make the parity
        // odd.
        byte c = charset[(byte) (bits & 0x0F)];
        if (MRReader.log_code)
        {
            Log.i(tag, String.format("DECODE['%c']", c));
        }

        // ';' restarts collection, so anything gathered before the start sentinel is dropped.
        if (c == ';')
        {
            charCount = 0;
        }
        else if (c == '?')
        {
            // A string ends only if at least 8 characters came before '?'. True is returned either
            // way, after reset.
            if (charCount >= 8)
            {
                charBuffer[charCount] = 0;
                if (MRReader.log_code)
                {
                    Log.i(tag, "process ok");
                }

                // The listener gets a copy, so later reads cannot overwrite what it receives.
                listener.onMRRead(charBuffer.clone(), charCount);
            }
            else
            {
                charCount = 0;
            }

            reset();
            return true;
        }
        else
        {
            charBuffer[charCount++] = c;
        }

        if (MRReader.isPgMode())
        {
            // In this mode the read is reported as soon as 21 characters are collected, without
            // waiting for '?'.
            if (charCount == 21)
            {
                charBuffer[charCount] = 0;
                if (MRReader.log_code)
                {
                    Log.i(tag, "process ok(pg)");
                }

                listener.onMRRead(charBuffer.clone(), charCount);
                reset();
                return true;
            }
        }

        // Past 40 characters the read is abandoned, which keeps charCount well inside the
        // 1024-byte buffer.
        if (charCount > 40)
        {
            reset();
        }

        return false;
    }

    private boolean processSample(int result)
    {
        float ratio;

        // The first interval only becomes the reference for the next comparison. An interval of 0
        // keeps the decoder waiting here.
        if (lastSample == 0)
        {
            lastSample = result;
            state = 0;
            return false;
        }

        switch (state)
        {
            // The sync run works as follows. States 0 to 2 need three intervals that are not
            // shorter than the one before by more than the tolerance. State 3 needs one about
            // double or longer, and state 4 needs one about half or shorter. State 5 then needs a
            // short one, and state 6 a long one.
            case 0:
                averagePeriod = 0;
                bitCount = 0;
                currentByte = 0;
            case 1:
            case 2:
            case 5:
                ratio = (float) lastSample / (float) result;
                if (ratio <= shortMaxRatio)
                {
                    state++;
                    if (averagePeriod == 0)
                    {
                        averagePeriod = (float) result;
                    }
                    else
                    {
                        averagePeriod = (averagePeriod + (float) result) / 2.0f;
                    }
                    break;
                }
                state = 0;
                break;

            case 3:
            case 6:
                ratio = (float) result / (float) lastSample;
                if (ratio >= longMinRatio)
                {
                    state++;
                    if (averagePeriod == 0)
                    {
                        averagePeriod = (float) result;
                    }
                    else
                    {
                        // A long interval spans two short ones, so half of it is averaged in. The
                        // integer division drops half a sample: with an average of 20 and a long
                        // of 41, the average stays at (20 + 20) / 2 = 20.
                        averagePeriod = (averagePeriod + result / 2) / 2.0f;
                    }

                    if (state == 7)
                    {
                        // 0x0b has three set bits and maps to ';', so this resets charCount and
                        // ends sync.
                        decodeChar((byte) 0x0b);
                    }
                    break;
                }
                state = 0;
                break;

            case 4:
                ratio = (float) lastSample / (float) result;
                if (ratio >= longMinRatio)
                {
                    state++;
                    break;
                }
                state = 0;
                break;

            case 7:
                // In bit mode each interval is judged against averagePeriod rather than the
                // previous interval.
                ratio = (float) result / averagePeriod;
                if (ratio <= shortMaxRatio)
                {
                    averagePeriod = (averagePeriod + (float) result) / 2.0f;
                    state = 8;
                    break;
                }
                if (ratio >= longMinRatio)
                {
                    averagePeriod = (averagePeriod + result / 2) / 2.0f;
                    state = 10;
                    break;
                }
                // An interval between the short and long bounds loses sync, and the decoder starts
                // looking for the sync pattern again.
                state = 0;
                break;

            case 8:
                ratio = (float) result / averagePeriod;
                if (ratio <= shortMaxRatio)
                {
                    averagePeriod = (averagePeriod + (float) result) / 2.0f;
                    state = 9;
                    break;
                }
                // After the first short interval of a 1, anything other than a second short one
                // leaves the state at 8.
                state = 8;
                break;

            default:
                state = 0;
                break;
        }

        if (MRReader.log_code_verbose)
        {
            String debug = "result: " + result + ", status: " + state + ", avg: " + averagePeriod;
            Log.i(tag, debug);
        }

        lastSample = result;

        if (state == 9)
        {
            result = 1;
        }
        else if (state == 10)
        {
            result = 0;
        }
        else
        {
            return false;
        }

        // The decoder goes back to state 7 to read the next bit.
        state = 7;
        // Bits are placed least significant first. The sequence 1, 1, 0, 1, 0 gives 1 + 2 + 8 =
        // 0x0b, which decodes to ';'.
        currentByte = (byte) (currentByte | (result << bitCount++));
        if (bitCount >= 5)
        {
            if (decodeChar(currentByte))
            {
                return true;
            }

            bitCount = 0;
            currentByte = 0;
        }
        return false;
    }

    @Override
    public void reset()
    {
        state = 0;
        lastSample = 0;
        averagePeriod = 0;
        bitCount = 0;
        currentByte = 0;
        charCount = 0;
    }

    @Override
    public boolean handle(int result)
    {
        return processSample(result);
    }

}
