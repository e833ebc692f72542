package com.prinotor.crpexport;

/**
 * Receives one value at a time (an edge interval in samples); handle returns true once a complete
 * read has been delivered.
 */
public interface SampleHandler
{
    public boolean handle(int value);

    public void reset();
}
