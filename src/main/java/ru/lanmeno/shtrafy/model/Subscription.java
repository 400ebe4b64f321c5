/*
 * Holds one subscription record that moves between the JSON API, through Gson field keys, and a
 * local table whose column names come from SubscriptionsTable.Columns. The Cursor constructor
 * reads a row and toContentValues writes one, and both store the two dates as epoch milliseconds.
 * Via and status are kept as raw ints, and getVia and getStatus turn them into enums on each call.
 */
package ru.lanmeno.shtrafy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

import ru.lanmeno.shtrafy.db.tables.SubscriptionsTable;

/**
 * Модель подписки
 */
public class Subscription {

    /**
     * Local row id, filled only by the Cursor constructor and not included by toContentValues.
     */
    private int mInnerId;
    @SerializedName("subscription_id")
    private int mSubscriptionId;
    @SerializedName("uid")
    private int mUid;
    @SerializedName("reqs_id")
    private int mRequisiteId;
    @SerializedName("via")
    private int mViaInt;
    @SerializedName("status")
    private int mStatusInt;
    @SerializedName("purpose")
    private int mPurpose;
    @SerializedName("device_token")
    private String mDeviceToken;
    @SerializedName("valid_from")
    private DateTime mValidFrom;
    @SerializedName("valid_to")
    private DateTime mValidTo;


    public Subscription() {}

    /**
     * Expects the cursor to be positioned on a row already, and getColumnIndexOrThrow throws
     * IllegalArgumentException when a listed column is missing from the query projection.
     */
    public Subscription(Cursor cursor) {
        mInnerId = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns._ID.getName()));
        mSubscriptionId = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.SUBSCRIPTION_ID.getName()));
        mUid = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.UID.getName()));
        mRequisiteId = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.REQUISITE_ID.getName()));
        mViaInt = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.VIA.getName()));
        mStatusInt = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.STATUS.getName()));
        mPurpose = cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.PURPOSE.getName()));
        mDeviceToken = cursor.getString(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.DEVICE_TOKEN.getName()));
        // A stored 0 becomes the epoch instant rather than null, so a null date written by
        // toContentValues reads back as the epoch instant.
        mValidFrom =  new DateTime(cursor.getLong(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.VALID_FROM.getName())));
        mValidTo =  new DateTime(cursor.getLong(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.VALID_TO.getName())));
    }

    public int getInnerId() {
        return mInnerId;
    }

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    public int getUid() {
        return mUid;
    }

    public int getRequisiteId() {
        return mRequisiteId;
    }

    public int getViaInt() {
        return mViaInt;
    }

    /**
     * Returns null for any code that has no SubscriptionVia constant, for example 2.
     */
    public SubscriptionVia getVia() {
        return SubscriptionVia.getValueById(mViaInt);
    }

    public int getStatusInt() {
        return mStatusInt;
    }

    /**
     * Returns null for any code that has no SubscriptionStatus constant, such as 1.
     */
    public SubscriptionStatus getStatus() {
        return SubscriptionStatus.getValueById(mStatusInt);
    }

    public int getPurpose() {
        return mPurpose;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public DateTime getValidFrom() {
        return mValidFrom;
    }

    public DateTime getValidTo() {
        return mValidTo;
    }

    /**
     * Leaves out the inner id and writes 0 in place of a null date.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(SubscriptionsTable.Columns.SUBSCRIPTION_ID.getName(), mSubscriptionId);
        values.put(SubscriptionsTable.Columns.UID.getName(), mUid);
        values.put(SubscriptionsTable.Columns.REQUISITE_ID.getName(), mRequisiteId);
        values.put(SubscriptionsTable.Columns.VIA.getName(), mViaInt);
        values.put(SubscriptionsTable.Columns.STATUS.getName(), mStatusInt);
        values.put(SubscriptionsTable.Columns.PURPOSE.getName(), mPurpose);
        values.put(SubscriptionsTable.Columns.DEVICE_TOKEN.getName(), mDeviceToken);
        values.put(SubscriptionsTable.Columns.VALID_FROM.getName(), mValidFrom == null ? 0 : mValidFrom.getMillis());
        values.put(SubscriptionsTable.Columns.VALID_TO.getName(), mValidTo == null ? 0 : mValidTo.getMillis());
        return values;
    }

    public enum SubscriptionStatus {

        ACTIVE(0),
        ERROR(3),
        STOPED(5);

        private int mId;

        SubscriptionStatus(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Scans values() in a loop and returns null when no constant has the id.
         */
        public static SubscriptionStatus getValueById(int id) {
            for (SubscriptionStatus val : values()) {
                if (val.getId() == id) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * The codes are distinct powers of two, but getValueById matches by equality, so a combined
     * value such as 5 (EMAIL 1 plus SMS 4) returns null.
     */
    public enum SubscriptionVia {

        EMAIL(1),
        SMS(4),
        IOS(64),
        ANDROID(128);

        private int mId;

        SubscriptionVia(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        public static SubscriptionVia getValueById(int id) {
            for (SubscriptionVia val : values()) {
                if (val.getId() == id) {
                    return val;
                }
            }
            return null;
        }

    }

}
