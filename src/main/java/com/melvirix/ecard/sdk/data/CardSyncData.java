package com.melvirix.ecard.sdk.data;

import com.melvirix.ecard.sdk.card.CardData;

import java.util.ArrayList;

/**
 * The card-sync message: the readers of counts (1120), index lists (1122) and single records
 * (1124) fill it, and CardManager keeps one as the state of a running sync.
 */
public class CardSyncData {
    public int intCreditCount, intMembershipCount;
    public int intCreditGetCount = 0, intMembershipGetCount = 0;
    public boolean isCreditIndexLoaded, isMembershipIndexLoaded;
    public boolean isCreditSyncing, isMembershipSyncing;
    public boolean isCreditCardValid, isMembershipCardValid;
    public ArrayList<Integer> mArrayCreditIndex = new ArrayList<>(), mArrayMembershipIndex = new ArrayList<>();
    public CardData creditCard, membershipCard;
}
