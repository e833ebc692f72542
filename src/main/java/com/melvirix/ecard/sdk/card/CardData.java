package com.melvirix.ecard.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card record (payment or membership) as kept in CardManager's lists and passed between
 * screens.
 */
public class CardData implements Parcelable {
    private static int nextId = 1;

    private int cardId = nextId++;
    private String cardIndex = "0";      // slot on the device, decimal text
    private int position;                // row order in a list
    private String cardName = "";
    private String cardNumber;           // track / card number text, null until one is given
    private String brand = "";           // payment brand, e.g. "VISA", "AMEX"
    private String expiry = "";          // "MM/YY"
    private String cvc = "";
    private String fourDbc;              // AMEX 4DBC, may be null
    private int barcodeType = 1;         // entry mode: 1 magnetic, 2..9 barcode kinds, 3 manual
    private String membershipNumber = "";  // membership / JIS2 number typed by the user
    private String cardStatus = "";
    private String prefix = "";

    public CardData() {
    }

    // slot index
    public String getCardIndex() { return cardIndex; }
    public void setCardIndex(String index) { cardIndex = index; }
    public int getSlotIndex() { return Integer.valueOf(cardIndex); }

    public int getCardId() { return cardId; }

    // row order; the slot index is left alone
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public void resetPosition() { position = 0; }

    public String getCardName() { return cardName; }
    public void setCardName(String name) { cardName = name; }

    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String number) { cardNumber = number; }

    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }

    public String getExpiry() { return expiry; }
    public void setExpiry(String expiry) { this.expiry = expiry; }

    public String getCvc() { return cvc; }
    public void setCvc(String cvc) { this.cvc = cvc; }

    public String getFourDbc() { return fourDbc; }
    public void setFourDbc(String fourDbc) { this.fourDbc = fourDbc; }

    // entry mode / barcode type
    public int getBarcodeType() { return barcodeType; }
    public void setBarcodeType(int type) { barcodeType = type; }

    public String getMembershipNumber() { return membershipNumber; }
    public void setMembershipNumber(String number) { membershipNumber = number; }

    public void setCardStatus(String status) { cardStatus = status; }
    public String getPrefix() { return prefix; }

    protected CardData(Parcel in) {
        cardId = in.readInt();
        cardIndex = in.readString();
        position = in.readInt();
        cardName = in.readString();
        cardNumber = in.readString();
        brand = in.readString();
        expiry = in.readString();
        cvc = in.readString();
        fourDbc = in.readString();
        barcodeType = in.readInt();
        membershipNumber = in.readString();
        cardStatus = in.readString();
        prefix = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cardId);
        dest.writeString(cardIndex);
        dest.writeInt(position);
        dest.writeString(cardName);
        dest.writeString(cardNumber);
        dest.writeString(brand);
        dest.writeString(expiry);
        dest.writeString(cvc);
        dest.writeString(fourDbc);
        dest.writeInt(barcodeType);
        dest.writeString(membershipNumber);
        dest.writeString(cardStatus);
        dest.writeString(prefix);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardData> CREATOR = new Creator<CardData>() {
        @Override
        public CardData createFromParcel(Parcel in) {
            return new CardData(in);
        }

        @Override
        public CardData[] newArray(int size) {
            return new CardData[size];
        }
    };
}
