/*
 * Gson target for the reply to creating a subscription: the new id and, under "not_ready", what
 * still blocks it. NotReady turns the raw contact list and payment amount into yes or no checks.
 */
package ru.lanmeno.shtrafy.model.network.response.subscription;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionNewResponseData {

    public static class NotReady {

        public static final String EMAIL = "email";
        public static final String PHONE = "phone_number";

        @SerializedName("user_contacts_required")
        private List<String> mUserContactsRequired;

        @SerializedName("payment_required")
        private int mPaymentRequired;

        public List<String> getUserContactsRequired() {
            return mUserContactsRequired;
        }

        public int getPaymentRequired() {
            return mPaymentRequired;
        }

        /**
         * Returns false instead of throwing when the list is null, as it is when the key is
         * absent; matching is exact, so "Email" would not count.
         */
        public boolean isEmailRequired() {
            return mUserContactsRequired != null && mUserContactsRequired.contains(EMAIL);
        }

        public boolean isPhoneNumberRequired() {
            return mUserContactsRequired != null && mUserContactsRequired.contains(PHONE);
        }

        /**
         * Any positive amount counts as required; 0 or a negative value does not.
         */
        public boolean isPaymentReuired() {
            return mPaymentRequired > 0;
        }

    }

    @SerializedName("subscription_id")
    private int mSubscriptionId;

    @SerializedName("not_ready")
    private NotReady mNotReady;

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    public NotReady getNotReady() {
        return mNotReady;
    }

}
