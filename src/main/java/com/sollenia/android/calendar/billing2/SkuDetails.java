/*
 * Price and trial data for one product. SkuDetailsOperation builds it from a service response, and
 * it is Parcelable so Android components can pass it between them.
 */
package com.sollenia.android.calendar.billing2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class SkuDetails implements Parcelable {

    public static String DEFAULT_CURRENCY = "USD";

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel parcel) {
            return new SkuDetails(parcel);
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };

    private ProductKey sku;
    /**
     * Price in currency units, already converted from micros, so 1990000 micros is stored as 1.99.
     */
    private double price;
    /**
     * Stays 0 unless the response gave a free trial period.
     */
    private int trialDays;
    private String currency;
    private String priceText;

    public SkuDetails(ProductKey sku, double price, String currency) {
        this.sku = sku;
        this.price = price;
        this.currency = currency;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: key string, price, currency,
     * price text, then trial days. Changing one order without the other scrambles the values.
     */
    protected SkuDetails(Parcel in) {
        sku = ProductKey.parse(in.readString());
        price = in.readDouble();
        currency = in.readString();
        priceText = in.readString();
        trialDays = in.readInt();
    }

    public String getCurrency() {
        return currency;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public ProductKey getSku() {
        return sku;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public boolean isSubscription() {
        // "subs" is the type the billing service uses for subscriptions; any other type returns
        // false.
        return "subs".equals(sku.getType());
    }

    @Override
    public String toString() {
        return "SkuInfo{" +
                "id='" + sku + '\'' +
                String.format(Locale.ENGLISH, ", price=%.2f", price) +
                ", currency='" + currency + '\'' +
                ", priceText='" + priceText + '\'' +
                ", trialDays=" + trialDays +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku.toString());
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeString(priceText);
        dest.writeInt(trialDays);
    }
}
