/*
 * Holds one message sent to the user, filled by Gson from the message_id, type, body and
 * report_delivery keys. The type is kept as a raw string and mapped to UserMessageType on each
 * getMessageType call.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

public class UserMessage {

    @SerializedName("message_id")
    private int mMessageId;
    @SerializedName("type")
    private String mMessageType;
    @SerializedName("body")
    private String mBody;
    @SerializedName("report_delivery")
    private boolean mReportDelivery;

    public int getMessageId() {
        return mMessageId;
    }

    public UserMessageType getMessageType() {
        return UserMessageType.getValueById(mMessageType);
    }

    public String getBody() {
        return mBody;
    }

    public boolean isReportDelivery() {
        return mReportDelivery;
    }

    public enum UserMessageType {
        INFO("info"),
        WARNING("warning"),
        ALERT("alert"),
        MODAL("modal"),
        NEW_FINES_COUNT("new_fines_count"),
        RATE_APP("rate_app");

        private String mId;

        UserMessageType(String id) {
            this.mId = id;
        }

        /**
         * The scan ignores case, so "ALERT" and "alert" both give ALERT, and an unknown or null
         * type string returns null, which getMessageType passes on.
         */
        public static UserMessageType getValueById(String id) {
            for (UserMessageType val : values()) {
                if (val.mId.equalsIgnoreCase(id)) {
                    return val;
                }
            }
            return null;
        }

    }

}
