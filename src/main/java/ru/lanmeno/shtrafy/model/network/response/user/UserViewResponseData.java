/*
 * User profile, read by Gson or built locally and also Java-serializable: uid, email, phone number
 * and status. The status is stored as its raw string and turned into UserStatus only when read.
 */
package ru.lanmeno.shtrafy.model.network.response.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserViewResponseData implements Serializable {

    public enum UserStatus {

        INACTIVE("inactive"), ACTIVE("active");

        private String mStatus;

        UserStatus(String status) {
            mStatus = status;
        }

        public String getStatus() {
            return mStatus;
        }

        /**
         * Case-insensitive linear search, so "ACTIVE" and "active" both give ACTIVE; unknown or
         * null input gives null.
         */
        public static UserStatus getValueById(String status) {
            for (UserStatus value : UserStatus.values()) {
                if (value.getStatus().equalsIgnoreCase(status)) {
                    return value;
                }
            }
            return null;
        }

    }

    private static final long serialVersionUID = -2838185549203522205L;

    @SerializedName("uid")
    private long mUid;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("phone_number")
    private String mPhoneNumber;

    @SerializedName("status")
    private String mStatus;

    /**
     * The status must not be null, since its string is read at once; the int uid widens into the
     * long field.
     */
    public UserViewResponseData(int uid, String email, String phone, UserStatus status) {
        mUid = uid;
        mEmail = email;
        mPhoneNumber = phone;
        mStatus = status.getStatus();
    }

    public long getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Returns null when the stored status is missing or is not listed in UserStatus.
     */
    public UserStatus getStatus() {
        return UserStatus.getValueById(mStatus);
    }

}
