/*
 * Holds one firmware segment's name, address, index and size, with a byte buffer allocated at
 * twice the given size.
 */
package com.calterex.ota;

public class FirmwareSegment {
    public int address;
    public byte[] data;
    public int index;
    public String name;
    public int size;

    public FirmwareSegment(String name, int address, int index, int size) {
        this.name = name;
        this.address = address;
        this.index = index;
        this.size = size;
        this.data = new byte[(size * 2)];
    }
}
