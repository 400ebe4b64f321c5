/*
 * Holds setting values returned by the API, each field filled by Gson from the snake_case key in
 * its annotation and returned by a getter with no conversion. Primitive fields stay 0 or false
 * when their key is missing, while the string, list and map fields stay null.
 */
package ru.lanmeno.shtrafy.model.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class VariablesResponseData {

    @SerializedName("default_region")
    private int mDefaultRegion;
    /**
     * Read as a double, so JSON values of 300 and 300.5 both parse.
     */
    @SerializedName("sms_subscription_annual_price")
    private double mSmsSubscriptionAnnualPrice;
    @SerializedName("is_cta_button_after_payment_allowed")
    private boolean mIsCtaButtonAfterPaymentAllowed;
    @SerializedName("get_receipt_text")
    private String mReceiptText;
    @SerializedName("sms_subscription_required_contacts")
    private List<String> mSmsSubscriptionRequiredContacts;
    @SerializedName("fine_expiration_period")
    private int mFineExpirationPeriod;
    @SerializedName("fine_expired_text")
    private String mFineExpiredText;
    @SerializedName("reset_link")
    private String mResetLink;
    /**
     * Gson parses the JSON object's string keys into Integer, so a key such as "2" becomes 2 and a
     * key that is not a number makes deserialization fail.
     */
    @SerializedName("obtained_by")
    private Map<Integer, String> mObtainedBy;
    @SerializedName("data_confidence")
    private int mDataConfidence;

    public int getFineExpirationPeriod() {
        return mFineExpirationPeriod;
    }

    public int getDefaultRegion() {
        return mDefaultRegion;
    }

    public double getSmsSubscriptionAnnualPrice() {
        return mSmsSubscriptionAnnualPrice;
    }

    public boolean isCtaButtonAfterPaymentAllowed() {
        return mIsCtaButtonAfterPaymentAllowed;
    }

    public String getReceiptText() {
        return mReceiptText;
    }

    public String getResetLink() {
        return mResetLink;
    }

    public List<String> getSmsSubscriptionRequiredContacts() {
        return mSmsSubscriptionRequiredContacts;
    }

    public String getFineExpiredText() {
        return mFineExpiredText;
    }

    public Map<Integer, String> getObtainedBy() {
        return mObtainedBy;
    }

    public int getDataConfidence() {
        return mDataConfidence;
    }
}
