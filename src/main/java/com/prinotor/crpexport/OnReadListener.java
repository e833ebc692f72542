package com.prinotor.crpexport;

/**
 * Gets each completed read: the first length bytes of data are its characters.
 */
public interface OnReadListener
{
    public void onMRRead(byte[] data, short length);
}
