/*
 * Represents one fine, filled either by Gson from JSON keys or from a database cursor row, and
 * written back to a row through toContentValues. The status and obtained_by codes are kept as raw
 * ints and turned into the nested enums on each read. An unknown code gives a null enum, so every
 * is-state check returns false for it. A Fine made with the empty constructor and given a non-NONE
 * divider serves as a placeholder that Requisite.setFines inserts between groups of fines.
 */
package ru.lanmeno.shtrafy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateMidnight;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.tables.FinesTable;

public class Fine implements Serializable {

	private static final long serialVersionUID = 4048739568188447258L;

	public enum FinesDivider {NONE, DRIVER, AUTO, SUM}

	@SerializedName("reqs_id")
	private long mRequisiteId;

	@SerializedName("fine_id")
	private int mFineId;

	@SerializedName("date")
	private DateMidnight mDate;

	@SerializedName("date_paid")
	private DateMidnight mPayDate;

	@SerializedName("sum")
	private float mSum;

	@SerializedName("status")
	private int mIntState;

	@SerializedName("protocol")
	private String mProtocol;

	@SerializedName("article_id")
	private int mArticleId;

	@SerializedName("article")
	private String mArticle;

    @SerializedName("has_receipt")
    private  boolean mHasReceipt;

	@SerializedName("obtained_by")
	private int mObtainedBy;

	/**
	 * NONE marks a real fine, and any other value marks a placeholder that carries no fine data.
	 * Neither this field nor mInnerId is written by toContentValues.
	 */
	private FinesDivider mDivider = FinesDivider.NONE;

	/**
	 * Local row id, filled only by the cursor constructor.
	 */
	private long mInnerId;

	public Fine() {
	}

	public Fine(Cursor cursor) {
		mInnerId = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns._ID.getName()));
		mRequisiteId = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.REQUISITE_ID.getName()));
		mFineId = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.FINE_ID.getName()));
		// Dates are stored as epoch milliseconds. A null date saved as 0 comes back here as a
		// DateMidnight built from 0, not as null, and Joda rounds it down to midnight in the
		// default time zone.
		mDate = new DateMidnight(cursor.getLong(cursor.getColumnIndexOrThrow(FinesTable.Columns.DATE.getName())));
		mPayDate = new DateMidnight(cursor.getLong(cursor.getColumnIndexOrThrow(FinesTable.Columns.PAY_DATE.getName())));
		mSum = cursor.getFloat(cursor.getColumnIndexOrThrow(FinesTable.Columns.SUM.getName()));
		mIntState = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.STATUS.getName()));
		mProtocol = cursor.getString(cursor.getColumnIndexOrThrow(FinesTable.Columns.PROTOCOL.getName()));
		mArticleId = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.ARTICLE_ID.getName()));
		mArticle = cursor.getString(cursor.getColumnIndexOrThrow(FinesTable.Columns.ARTICLE.getName()));
		// Only a stored 1 reads as true; any other value reads as false.
		mHasReceipt = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.HAS_RECEIPT.getName())) == 1;
		mObtainedBy = cursor.getInt(cursor.getColumnIndexOrThrow(FinesTable.Columns.OBTAINED_BY.getName()));
	}

	public long getInnerId() {
		return mInnerId;
	}

	public long getRequisiteId() {
		return mRequisiteId;
	}

	public void setRquisiteId(long reqsId) {
		this.mRequisiteId = reqsId;
	}

	public int getFineId() {
		return mFineId;
	}

	public String getProtocol() {
		return mProtocol;
	}

	public int getArticleId() {
		return mArticleId;
	}

	public String getArticle() {
		return mArticle;
	}

	public DateMidnight getDate() {
		return mDate;
	}

	public void setDate(DateMidnight date) {
		this.mDate = date;
	}

	public float getSum() {
		return mSum;
	}

	/**
	 * Returns null when mIntState matches no FineState id, for example the default 0 of a
	 * placeholder.
	 */
	public FineState getState() {
		return FineState.getValueById(mIntState);
	}

	public void setIntState(int state) {
		mIntState = state;
	}

	public DateMidnight getPayDate() {
		return mPayDate;
	}

	public int getObtainedById() {
		return mObtainedBy;
	}

	public ObtainedBy getObtainedBy() {
		return ObtainedBy.getValueById(mObtainedBy);
	}

    public boolean isHasReceipt() {
        return mHasReceipt;
    }

	/**
	 * Both status 4 and status 5 count as paid.
	 */
	public boolean isPayed() {
		return getState() == FineState.PAYED || getState() == FineState.PAYED2;
	}

	public boolean isPayable() {
		return getState() == FineState.NOT_PAYED;
	}

	public boolean isUnPayable() {
		return getState() == FineState.UNPAYABLE;
	}

	/**
	 * @return <code>true</code> if the fine expiration period has passed since the fine date
	 */
	public boolean isExpired() {
		// A fine without a date is never reported as expired.
		if (mDate == null) {
			return false;
		}
		// The period in days is read from the VariablesTable singleton on every call. Example:
		// with a period of 20, a fine dated midnight of day D counts as expired once the current
		// instant is past midnight of day D+20.
		int days = VariablesTable.getInstance().getVariablesResponseData().getFineExpirationPeriod();
		return mDate.plusDays(days).isBeforeNow();
	}

	public FinesDivider getDivider() {
		return mDivider;
	}

	public void setDivider(FinesDivider divider) {
		this.mDivider = divider;
	}

	public boolean isDivider() {
		return mDivider != FinesDivider.NONE;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(FinesTable.Columns.REQUISITE_ID.getName(), mRequisiteId);
		values.put(FinesTable.Columns.FINE_ID.getName(), mFineId);
		// A null date is written as 0 rather than as SQL NULL.
		values.put(FinesTable.Columns.DATE.getName(), mDate == null ? 0 : mDate.getMillis());
		values.put(FinesTable.Columns.PAY_DATE.getName(), mPayDate == null ? 0 : mPayDate.getMillis());
		values.put(FinesTable.Columns.SUM.getName(), mSum);
		values.put(FinesTable.Columns.STATUS.getName(), mIntState);
		values.put(FinesTable.Columns.PROTOCOL.getName(), mProtocol);
		values.put(FinesTable.Columns.ARTICLE_ID.getName(), mArticleId);
		values.put(FinesTable.Columns.ARTICLE.getName(), mArticle);
		values.put(FinesTable.Columns.HAS_RECEIPT.getName(), mHasReceipt ? 1 : 0);
		values.put(FinesTable.Columns.OBTAINED_BY.getName(), mObtainedBy);
		return values;
	}


	/**
	 * Maps server status codes to label string resources; PAYED and PAYED2 share one label.
	 */
	public enum FineState {
		NOT_PAYED(1, R.string.label_fine_not_payed), UNPAYABLE(11, R.string.label_fine_not_payed_disabled), PAYED(4, R.string.label_fine_payed), PAYED2(5, R.string.label_fine_payed);

		private int mId;
		private int mNameResId;

		FineState(int id, int nameResId) {
			this.mId = id;
			this.mNameResId = nameResId;
		}

		public int getId() {
			return mId;
		}

		public int getNameResId() {
			return mNameResId;
		}

		/**
		 * Linear search over the values; an unmatched id returns null instead of throwing.
		 */
		public static FineState getValueById(int id) {
			for (FineState value : values()) {
				if (value.getId() == id) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Codes for the document a fine was found by; Requisite.setFines groups unpaid fines by this
	 * value.
	 */
	public enum ObtainedBy {
		UNKNOW(0), AUTO_NUMBER(1), DRIVER_LICENSE(2), REGISTRATION_FULL(3);


		private int mId;

		ObtainedBy(int id) {
			this.mId = id;
		}

		public int getId() {
			return mId;
		}

		/**
		 * Returns null for an unmatched id.
		 */
		public static ObtainedBy getValueById(int id) {
			for (ObtainedBy value : values()) {
				if (value.getId() == id) {
					return value;
				}
			}
			return null;
		}
	}
}
