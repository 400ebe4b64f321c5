/*
 * Holds one order line read from JSON: the product and fine ids, a type string, and cost and price
 * amounts. The type is kept as the raw string and matched to ProductType on each getType call.
 * getFee derives the difference of price and cost.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {


    private static final long serialVersionUID = -5133002806194217957L;

    public enum ProductType {
        FINE("fine"), SUBSCRIPPTION("subscription");

        private String mId;

        ProductType(String id) {
            this.mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * Matches ignoring case, so "FINE" also maps to FINE. An unknown or null id returns null,
         * because equalsIgnoreCase(null) is false.
         */
        public static ProductType getValueById(String id) {
            for (ProductType value : values()) {
                if (value.getId().equalsIgnoreCase(id)) {
                    return value;
                }
            }
            return null;
        }
    }

    @SerializedName("fine_id")
    private int mFineId;

    @SerializedName("product_id")
    private int mProductId;

    @SerializedName("type")
    private String mType;

    @SerializedName("cost")
    private double mCost;

    @SerializedName("price")
    private double mPrice;

    public int getFineId() {
        return mFineId;
    }

    public String getTypeStr() {
        return mType;
    }

    public ProductType getType() {
        return ProductType.getValueById(mType);
    }

    public int getProductId() {
        return mProductId;
    }

    public double getCost() {
        return mCost;
    }

    public double getPrice() {
        return mPrice;
    }

    /**
     * Example: price 110 and cost 100 give a fee of 10. A negative difference is returned as it
     * is.
     */
    public double getFee() {
        return mPrice - mCost;
    }

}
