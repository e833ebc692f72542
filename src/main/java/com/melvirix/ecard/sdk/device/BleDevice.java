package com.melvirix.ecard.sdk.device;

/**
 * A device found by a scan; two results for the same address are the same device.
 */
public class BleDevice {
    public String name;
    public String address;
    public int rssi;

    public BleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && address != null && address.equals(((BleDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
