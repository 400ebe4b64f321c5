/*
 * Holds one set of vehicle and driver documents together with the fines found for it. It is filled
 * by Gson from JSON or from a database row, and written back through toContentValues. Only
 * setFines fills the three fine lists: all fines, paid fines, and unpaid fines laid out with
 * divider placeholders for display. The two derived lists are built at that moment and do not
 * follow later edits made through getFines. The count, sum and rate methods each recompute their
 * result by walking mFines on every call.
 */
package ru.lanmeno.shtrafy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.db.tables.RequisitesTable;

public class Requisite implements Serializable {


	private static final long serialVersionUID = 6072926386279784624L;

	@SerializedName("reqs_id")
	private int mRequisiteId;

	@SerializedName("auto_number")
	private String mAutoNumber;

	@SerializedName("region")
	private String mRegionId;

	@SerializedName("driver_license")
	private String mDriverLicense;

	@SerializedName("registration")
	private String mRegistrationLicense;

	@SerializedName("registration_full")
	private String mRegistrationFullLicense;

	@SerializedName("okato")
	private String mOkato;

	@SerializedName("fio")
	private String mFio;

	private int mUserId;

	/**
	 * mFines holds every fine given to setFines, while mPayedFines and mNotPayedFinesWithDividers
	 * are lists rebuilt from it by setFines.
	 */
	private List<Fine> mFines;
	private List<Fine> mPayedFines;
    private List<Fine> mNotPayedFinesWithDividers;

	private boolean mWasChecked;

	private long mInnerId;

	public Requisite() {
		this.mFines = new ArrayList<>();
		this.mPayedFines = new ArrayList<>();
        this.mNotPayedFinesWithDividers = new ArrayList<>();
	}

	public Requisite(Cursor cursor) {
		this.mFines = new ArrayList<>();
		this.mPayedFines = new ArrayList<>();
        this.mNotPayedFinesWithDividers = new ArrayList<>();
		// The fine lists start empty because a row holds only the requisite itself, so fines must
		// be supplied later through setFines.
		mInnerId = cursor.getInt(cursor.getColumnIndexOrThrow(RequisitesTable.Columns._ID.getName()));
		mRequisiteId = cursor.getInt(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.REQUISITE_ID.getName()));
		mAutoNumber = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.AUTO_NUMBER.getName()));
		mRegionId = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.REGION_ID.getName()));
		mDriverLicense = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.DRIVER_LICENSE.getName()));
		mRegistrationLicense = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.REGISTRATION_LICENSE
				.getName()));
		mRegistrationFullLicense = cursor.getString(cursor
				.getColumnIndexOrThrow(RequisitesTable.Columns.REGISTRATION_FULL_LICENSE.getName()));
		mOkato = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.OKATO.getName()));
		mFio = cursor.getString(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.FIO.getName()));

		mUserId = cursor.getInt(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.USER_ID.getName()));
		// Only a stored 1 reads as true.
		mWasChecked = cursor.getInt(cursor.getColumnIndexOrThrow(RequisitesTable.Columns.WAS_CHECKED.getName())) == 1 ? true
				: false;
	}

	public long getInnerId() {
		return mInnerId;
	}

	public void setInnerId(long mInnerId) {
		this.mInnerId = mInnerId;
	}

	public int getRequisiteId() {
		return mRequisiteId;
	}

	public void setRequisiteId(int requisiteId) {
		this.mRequisiteId = requisiteId;
	}

	public String getAutoNumber() {
		return mAutoNumber;
	}

	public void setAutoNumber(String autoNumber) {
		this.mAutoNumber = autoNumber;
	}

	public String getRegionId() {
		return mRegionId;
	}

	public void setRegionId(String regionId) {
		this.mRegionId = regionId;
	}

	public String getDriverLicense() {
		return mDriverLicense;
	}

	public void setDriverLicense(String driverLicense) {
		this.mDriverLicense = driverLicense;
	}

	public String getRegistrationLicense() {
		return mRegistrationLicense;
	}

	public void setRegistrationLicense(String registrationLicense) {
		this.mRegistrationLicense = registrationLicense;
	}

	public String getRegistrationFullLicense() {
		return mRegistrationFullLicense;
	}

	public void setRegistrationFullLicense(String registrationFullLicense) {
		this.mRegistrationFullLicense = registrationFullLicense;
	}

	public String getOkato() {
		return mOkato;
	}

	public void setOkato(String okato) {
		this.mOkato = okato;
	}

	public String getFio() {
		return mFio;
	}

	public void setFio(String fio) {
		this.mFio = fio;
	}

	/**
	 * Returns the internal list, so changes made through it alter the counts and sums but not the
	 * paid or divided lists.
	 */
	public List<Fine> getFines() {
		return mFines;
	}

	public ArrayList<Integer> getFinesId() {
		ArrayList<Integer> finesId = new ArrayList<Integer>(1);
		for (Fine f : mFines) {
			if (f != null) {
				finesId.add(f.getFineId());
			}
		}
		return finesId;
	}

	/**
	 * Only NOT_PAYED fines qualify; UNPAYABLE fines and fines with an unknown status are left out.
	 */
	public ArrayList<Integer> getPayableFinesId() {
		ArrayList<Integer> finesId = new ArrayList<Integer>(1);
		for (Fine f : mFines) {
			if (f != null && f.isPayable()) {
				finesId.add(f.getFineId());
			}
		}
		return finesId;
	}

	public List<Fine> getPayedFines() {
		return mPayedFines;
	}

    public List<Fine> getNotPayedFinesWithDividers() {
        return mNotPayedFinesWithDividers;
    }

	/**
	 * Copies the argument's elements into mFines, so later changes to the argument do not reach
	 * this requisite. Every element must be non-null. Every unpaid fine must have an obtained_by
	 * code from 0 to 3, because getObtainedBy otherwise returns null and switching on null throws
	 * NullPointerException.
	 */
	public void setFines(List<Fine> fines) {
        mFines.clear();
		mFines.addAll(fines);
		mPayedFines.clear();
		mNotPayedFinesWithDividers.clear();
        List<Fine> commonFines = new ArrayList<>();
        List<Fine> driverFines = new ArrayList<>();
        List<Fine> autoFines = new ArrayList<>();
        // Unpaid here means any status other than 4 or 5, so UNPAYABLE fines are grouped too.
        for (Fine fine : fines) {
			if (fine.isPayed()) {
				mPayedFines.add(fine);
			} else {
                switch (fine.getObtainedBy()) {
                    case DRIVER_LICENSE:
                        driverFines.add(fine);
                        break;
                    case AUTO_NUMBER:
                    case REGISTRATION_FULL:
                        autoFines.add(fine);
                        break;
                    // UNKNOW fines go into the first group, which is placed before any divider.
                    default:
                        commonFines.add(fine);
                        break;
                }
			}
		}
        // Resulting order: ungrouped fines, then a DRIVER divider with driver fines, then an AUTO
        // divider with auto fines, then a SUM divider. Example: A is paid, and B (driver), C
        // (auto) and D (unknown source) are not paid. This gives paid [A] and [D, DRIVER, B, AUTO,
        // C, SUM].
        mNotPayedFinesWithDividers.addAll(commonFines);
        if (!driverFines.isEmpty()) {
            Fine driverDivider = new Fine();
            driverDivider.setDivider(Fine.FinesDivider.DRIVER);
            mNotPayedFinesWithDividers.add(driverDivider);
            mNotPayedFinesWithDividers.addAll(driverFines);
        }
        if (!autoFines.isEmpty()) {
            Fine autoDivider = new Fine();
            autoDivider.setDivider(Fine.FinesDivider.AUTO);
            mNotPayedFinesWithDividers.add(autoDivider);
            mNotPayedFinesWithDividers.addAll(autoFines);
        }
        // getPayableFinesCount reads mFines, which was already replaced at the top, so this step
        // depends on that order. At least two NOT_PAYED fines are needed, so a single payable fine
        // gets no SUM divider.
        if (fines.size() > 1 && getPayableFinesCount() > 1) {
            Fine sumDivider = new Fine();
            sumDivider.setDivider(Fine.FinesDivider.SUM);
            mNotPayedFinesWithDividers.add(sumDivider);
        }
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public boolean isWasChecked() {
		return mWasChecked;
	}

	public void setWasChecked(boolean mWasChecked) {
		this.mWasChecked = mWasChecked;
	}

	/**
	 * A null number or region prints as the text null.
	 */
	public String getAutoNumberWithRegion() {
		return String.format("%s %s", mAutoNumber, mRegionId);
	}

	/**
	 * Counts every fine not in a paid state, including UNPAYABLE fines and fines with an unknown
	 * status.
	 */
	public int getCurrentFinesCount() {
		if (mFines == null) {
			return 0;
		}
		int size = 0;
		for (Fine fine : mFines) {
			if (fine != null && !fine.isPayed()) {
				++size;
			}
		}
		return size;
	}

	/**
	 * Ignores paid fines, unlike getExpiredFinesCount, which counts expired fines in any state.
	 */
	public boolean hasExpiredFines() {
		boolean has = false;
		if (mFines != null) {
			for (Fine fine : mFines) {
				if (fine != null && !fine.isPayed() && fine.isExpired()) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	/**
	 * Includes paid fines; the float sums are added up in a double.
	 */
	public double getAllFinesSum() {
		double sum = 0;
		for (Fine fine : mFines) {
			if (fine != null) {
				sum += fine.getSum();
			}
		}
		return sum;
	}

	public double getPayableFinesSum() {
		double sum = 0;
		for (Fine fine : mFines) {
			if (fine != null && fine.isPayable()) {
				sum += fine.getSum();
			}
		}
		return sum;
	}

	public int getPayableFinesCount() {
		int count = 0;
		for (Fine fine : mFines) {
			if (fine != null && fine.isPayable()) {
				++count;
			}
		}
		return count;
	}

	public int getExpiredFinesCount() {
		int count = 0;
		for (Fine fine : mFines) {
			if (fine != null && fine.isExpired()) {
				++count;
			}
		}
		return count;
	}

	public boolean hasUnpayableFines() {
		for (Fine fine : mFines) {
			if (fine != null && fine.isUnPayable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: with 2 expired fines and a payable sum of 1500, a region accepted by isCanBePayed
	 * gives 2 * 1500 * 100 = 300000. Otherwise, with all fines summing to 2000, it gives 2 * 2000
	 * = 4000. With no expired fines the rate is 0.
	 */
	public double getRate() {
		if (ServicedRegionsTable.getInstance().isCanBePayed(mRegionId)) {
            return (getExpiredFinesCount() * getPayableFinesSum() * 100);
        } else {
            return getExpiredFinesCount() * getAllFinesSum();
        }
    }

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// A requisite id of 0 or less is written as SQL NULL rather than as a number.
		if (mRequisiteId > 0) {
			values.put(RequisitesTable.Columns.REQUISITE_ID.getName(), mRequisiteId);
		} else {
			values.putNull(RequisitesTable.Columns.REQUISITE_ID.getName());
		}
		// The local id and the fine lists are not part of these values.
		values.put(RequisitesTable.Columns.AUTO_NUMBER.getName(), mAutoNumber);
		values.put(RequisitesTable.Columns.REGION_ID.getName(), mRegionId);
		values.put(RequisitesTable.Columns.DRIVER_LICENSE.getName(), mDriverLicense);
		values.put(RequisitesTable.Columns.REGISTRATION_LICENSE.getName(), mRegistrationLicense);
		values.put(RequisitesTable.Columns.REGISTRATION_FULL_LICENSE.getName(), mRegistrationFullLicense);
		values.put(RequisitesTable.Columns.OKATO.getName(), mOkato);
		values.put(RequisitesTable.Columns.FIO.getName(), mFio);
		values.put(RequisitesTable.Columns.USER_ID.getName(), mUserId);
		values.put(RequisitesTable.Columns.WAS_CHECKED.getName(), (mWasChecked ? 1 : 0));
		return values;
	}
}
