package com.melvirix.ecard.common;

public class Constants {

    public static final int REQUEST_PAYMENT_EDIT = PrefKeys.REQUEST_CARD_EDIT;
}
