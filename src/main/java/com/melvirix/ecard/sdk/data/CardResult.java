package com.melvirix.ecard.sdk.data;

/**
 * The card record that failed to read during a sync (message 1125).
 */
public class CardResult {
    public boolean mIsCardBrand;    // true: membership list, false: credit list
    public int mCardIndex;          // slot of the failing record
}
