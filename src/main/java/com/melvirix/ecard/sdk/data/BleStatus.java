package com.melvirix.ecard.sdk.data;

/**
 * Device settings read with the BF request (message 1126).
 */
public class BleStatus {
    public int intPasswordSet;      // tap-code password set (1) or not (0)
    public int intBleMode;          // 1 low, 2 standard, 3 high
    public int intMainCard;         // slot of the main payment card, 0 for none
    public String strDeviceName;
    public boolean isCardNumberHide;
}
