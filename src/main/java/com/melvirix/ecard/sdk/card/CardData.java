package com.melvirix.ecard.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card record (payment or membership) as kept in CardManager's lists and passed between
 * screens. The screens reach the same datum under several accessor names; each name below reads
 * or writes the one field noted.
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
    private String membershipData = "";  // membership / JIS2 number typed by the user
    private String cardStatus = "";
    private String prefix = "";

    public CardData() {
    }

    // slot index
    public String getCardIndex() { return cardIndex; }
    public void setCardIndex(String index) { cardIndex = index; }
    public String getMainIndex() { return cardIndex; }
    public String getCardMainIndex() { return cardIndex; }
    public String getIndex() { return cardIndex; }
    public int getSlotIndex() { return Integer.valueOf(cardIndex); }
    public int getSqlIndex() { return Integer.valueOf(cardIndex); }

    public int getCardId() { return cardId; }

    // row order; the slot index is left alone
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public void setOrder(int order) { position = order; }
    public void prepareForWrite() { }
    public void resetPosition() { position = 0; }

    // name
    public String getCardName() { return cardName; }
    public void setCardName(String name) { cardName = name; }
    public String getName() { return cardName; }
    public void setName(String name) { cardName = name; }
    public String getText() { return cardName; }

    // number
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String number) { cardNumber = number; }
    public String getNumber() { return cardNumber; }
    public String getTrackData() { return cardNumber; }

    // brand
    public String getCardCompany() { return brand; }
    public String getCardType() { return brand; }
    public void setCardType(String type) { brand = type; }
    public void setCdBrdName(String name) { brand = name; }
    public String getCdBrdName() { return brand; }
    public String getBrand() { return brand; }
    public String getBrandName() { return brand; }
    public String getCardBrand() { return brand; }
    public String getCardBrandName() { return brand; }
    public String getCorp() { return brand; }

    // expiry
    public String getExpiryData() { return expiry; }
    public String getExpiry() { return expiry; }
    public String getExpiration() { return expiry; }
    public void setCardDate(String date) { expiry = date; }

    public String getCvc() { return cvc; }
    public void setCvc(String cvc) { this.cvc = cvc; }
    public String getHolderName() { return cvc; }   // the record field after the expiry is the CVC

    // 4DBC
    public String getFourDbc() { return fourDbc; }
    public String getDbc() { return fourDbc; }
    public String getInfo4dbc() { return fourDbc; }
    public String getCard4DBC() { return fourDbc; }
    public void set4dbc(String dbc) { fourDbc = dbc; }
    public void setCard4DBC(String dbc) { fourDbc = dbc; }

    // entry mode / barcode type
    public int getBarcodeType() { return barcodeType; }
    public void setBarcodeType(int type) { barcodeType = type; }
    public int getInputMode() { return barcodeType; }
    public int getIntInputMode() { return barcodeType; }
    public void setIntInputMode(int mode) { barcodeType = mode; }
    public void setCardMode(int mode) { barcodeType = mode; }
    public int getMembershipType() { return barcodeType; }

    // membership number
    public String getMembershipData() { return membershipData; }
    public void setMembershipNumber(String number) { membershipData = number; }
    public void setJis2Number(String number) { membershipData = number; }
    public String getTempCardNumber() { return membershipData; }
    public String getBarcodeNumber() { return membershipData; }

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
        membershipData = in.readString();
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
        dest.writeString(membershipData);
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
