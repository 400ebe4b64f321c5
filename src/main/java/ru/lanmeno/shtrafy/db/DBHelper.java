/*
 * Stores requisites, fines and subscriptions in a local SQLite database through one process-wide
 * instance, which init must create before getInstance is used. Every query and write goes through
 * the single writable connection mDb, opened in the constructor, and most instance methods are
 * synchronized on the instance. Writes that change requisites or fines announce themselves with a
 * local ACTION_DB_UPDATE broadcast, some only when notifyListeners is true. The set methods
 * replace a group of rows by deleting them first and then inserting the new list in one
 * transaction. Lists of ids for IN filters are joined with ", " and spliced into the where-clause
 * templates as text.
 */
package ru.lanmeno.shtrafy.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;

import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.db.tables.FinesTable;
import ru.lanmeno.shtrafy.db.tables.RequisitesTable;
import ru.lanmeno.shtrafy.db.tables.SubscriptionsTable;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.util.Logger;

public class DBHelper extends SQLiteOpenHelper
{
    /**
     * Intent action broadcast through LocalBroadcastManager after requisite or fine writes; it
     * carries no extras in any send here.
     */
    public static final String ACTION_DB_UPDATE                  = "ACTION_DB_UPDATE";
    public static final String EXTRA_KEY_UPDATE_FINES_FROM_SERVER = "EXTRA_KEY_UPDATE_FINES_FROM_SERVER";

    public static final String DATABASE_NAME = "FGBDDProvider.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the old and
     * new numbers on the next open.
     */
    public static  final int DATABASE_VERSION = 1;

    /**
     * Kept only to get the LocalBroadcastManager for the update broadcasts.
     */
    private final Context mContext;

    /**
     * Volatile so that a thread reading it outside the lock in init or getInstance sees a fully
     * constructed helper.
     */
    private static volatile DBHelper sInstance = null;

    /**
     * One connection shared by every method; writes made inside a transaction here are visible to
     * later reads through the same object.
     */
    private final SQLiteDatabase mDb;


    /**
     * Fails fast with IllegalStateException until init has run once; there is no lazy creation
     * here.
     */
    public static DBHelper getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("init not called");
        }
        return sInstance;
    }

    /**
     * Double-checked locking: the unlocked test skips the monitor once the instance exists, and
     * the second test inside the lock stops two racing first callers from each building a helper.
     */
    public static void init(final Context context) {
        if (sInstance == null) {
            synchronized (DBHelper.class){
                if (sInstance == null) {
                    sInstance = new DBHelper(context);
                }
            }
        }
    }


    /**
     * Calling getWritableDatabase here opens or creates the file at once, so onCreate or onUpgrade
     * runs during init, not on the first query.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RequisitesTable.createTable(db);
        FinesTable.createTable(db);
        SubscriptionsTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RequisitesTable.upgradeTable(db, oldVersion, newVersion);
        FinesTable.upgradeTable(db, oldVersion, newVersion);
        SubscriptionsTable.upgradeTable(db, oldVersion, newVersion);
    }

    /**
     * CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts the new
     * one. The returned value is the new row id, or -1 if the insert failed; the broadcast is sent
     * either way.
     */
    public synchronized long addRequisite(Requisite requisite) {
        long innerId = mDb.insertWithOnConflict("requisutes", null, requisite.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        Logger.info(this, "addRequisite");
        Intent intent = new Intent(ACTION_DB_UPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        return innerId;
    }

    /**
     * Overwrites each requisite's user id with userId before inserting, so the caller's objects
     * are changed too. Null entries are skipped, and a SQLException skips
     * setTransactionSuccessful, so endTransaction rolls back the batch.
     */
    private synchronized void addRequisites(int userId, List<Requisite> requisites) {
        try {
            mDb.beginTransaction();
            for (int i = 0; i < requisites.size(); i++) {
                Requisite requisite = requisites.get(i);
                if (requisite != null) {
                    requisite.setUserId(userId);
                    mDb.insert("requisutes", null, requisite.toContentValues());
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(this, "Error inserting requisite to db: " + e.getMessage(), e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Every "?" in the template is replaced by the joined ids, e.g. ids 3 and 7 give "3, 7", and
     * no bind arguments are passed. Rows are matched by local inner id, not by server requisite
     * id.
     */
    public synchronized void removeRequisitesByInnerId(Long... innerId) {
        mDb.delete(
                "requisutes",
                RequisitesTable.WHERE_ID_IN.replace("?", TextUtils.join(", ", innerId)),
                null);
        Logger.info(this, "removeRequisitesByInnerId");
        Intent intent = new Intent(ACTION_DB_UPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Deletes every requisite row bound to userId; used by setRequisites before the new list is
     * inserted.
     */
    private synchronized void removeRequisitesByUserId(int userId) {
        mDb.delete(
                "requisutes",
                RequisitesTable.WHERE_USER_ID,
                new String[]{String.valueOf(userId)});
    }

    /**
     * Passes "0" as the single argument to WHERE_USER_ID_NOT_EQUALS; 0 is the user id that
     * updateUnlinkedRequisitesUserId treats as unlinked. No broadcast is sent.
     */
    public synchronized void removeLinkedRequisites() {
        mDb.delete(
                "requisutes",
                RequisitesTable.WHERE_USER_ID_NOT_EQUALS,
                new String[]{"0"});
    }

    /**
     * Reads the whole table in storage order; the list is presized from the cursor count and the
     * cursor is closed even if a Requisite constructor throws.
     */
    public synchronized List<Requisite> getRequisites() {
        Cursor cursor = mDb.query("requisutes", null, null, null, null, null, null);
        List<Requisite> requisites = new ArrayList<Requisite>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                requisites.add(new Requisite(cursor));
            }
        } finally {
            cursor.close();
        }
        return requisites;
    }

    /**
     * Matches on the server requisite id column, not the inner row id, and only tests for at least
     * one row.
     */
    public synchronized boolean hasRequisite(int reqsId) {
        String whereClause = RequisitesTable.WHERE_REQUISITE_ID;
        String[] whereArgs = new String[] {String.valueOf(reqsId)};
        Cursor cursor = mDb.query("requisutes", null, whereClause, whereArgs, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Not synchronized, unlike most methods here. Paid means PAYED or PAYED2, and the query runs
     * in two steps: first the distinct requisite ids that own such fines, then the requisite rows
     * for those ids.
     */
    public List<Requisite> getRequisitesWithPayedFines() {
        Object[] fineStates = {Fine.FineState.PAYED.getId(), Fine.FineState.PAYED2.getId()};

        String[] columns = {FinesTable.Columns.REQUISITE_ID.getName()};

        String selection = FinesTable.WHERE_STATUS_IN.replace("?", TextUtils.join(", ", fineStates));
        // GROUP BY is appended to the selection text instead of using the groupBy argument; the
        // resulting SQL collapses repeated requisite ids to one row each.
        selection = selection + " GROUP BY " + FinesTable.Columns.REQUISITE_ID.getName();

        Cursor c = mDb.query("fines", columns, selection, null, null, null, null);

        List<Integer> requisitesId = new ArrayList<Integer>(c.getCount());
        try {
            while (c.moveToNext()) {
                // The column was selected under the FinesTable name but is looked up by the
                // RequisitesTable name, so the two names must match, or getColumnIndexOrThrow
                // throws IllegalArgumentException.
                requisitesId.add(c.getInt(c.getColumnIndexOrThrow(RequisitesTable.Columns.REQUISITE_ID.getName())));
            }
        } finally {
            c.close();
        }

        return getRequisitesByRequisitesId(requisitesId);
    }

    /**
     * Splices the ids into WHERE_REQUISITE_ID_IN the same way as removeRequisitesByInnerId; an
     * empty list joins to an empty string.
     */
    private List<Requisite> getRequisitesByRequisitesId(List<Integer> requisitesId) {
        String selection = RequisitesTable.WHERE_REQUISITE_ID_IN.replace("?", TextUtils.join(", ", requisitesId));
        Cursor c = mDb.query("requisutes", null, selection, null, null, null, null);

        List<Requisite> requisites = new ArrayList<Requisite>(c.getCount());
        try {
            while (c.moveToNext()) {
                requisites.add(new Requisite(c));
            }
        } finally {
            c.close();
        }
        return requisites;
    }

    public synchronized long getRequisitesCount() {
        // Counts every requisite row regardless of user id.
        return DatabaseUtils.queryNumEntries(mDb, "requisutes");
    }

    /**
     * inner_id is the local row id, and reqsId is the server requisite id written into it. The
     * broadcast is sent only when notifyListeners is true.
     */
    public synchronized void updateRequisiteByInnerId(long inner_id, int reqsId, boolean notifyListeners) {
        ContentValues values = new ContentValues();
        values.put(RequisitesTable.Columns.REQUISITE_ID.getName(), reqsId);
        mDb.update(
                "requisutes",
                values,
                RequisitesTable.WHERE_ID,
                new String[]{String.valueOf(inner_id)});

        if (notifyListeners) {
            Logger.info(this, "updateRequisiteByInnerId");
            Intent intent = new Intent(ACTION_DB_UPDATE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Rows whose user id is 0 are given userId, linking them to that user; rows already bound to a
     * user keep their id. No broadcast is sent.
     */
    public synchronized void updateUnlinkedRequisitesUserId(int userId) {
        ContentValues values = new ContentValues();
        values.put(RequisitesTable.Columns.USER_ID.getName(), userId);
        mDb.update(
                "requisutes",
                values,
                RequisitesTable.WHERE_USER_ID,
                new String[]{"0"});
    }

    /**
     * Sets the was-checked flag to 1 on the row whose server requisite id is reqsId; setFines
     * calls it.
     */
    private synchronized void updateRequisiteWasChecked(long reqsId) {
        ContentValues values = new ContentValues();
        values.put(RequisitesTable.Columns.WAS_CHECKED.getName(), 1);
        mDb.update(
                "requisutes",
                values,
                RequisitesTable.WHERE_REQUISITE_ID,
                new String[]{String.valueOf(reqsId)});
    }

    /**
     * The delete and the inserts are not in one transaction, so a failed insert batch leaves this
     * user with no requisites.
     */
    public synchronized void setRequisites(int userId, List<Requisite> requisites, boolean notifyListeners) {
        // Removal runs first so that rows stored earlier for this user are gone before the new
        // list goes in. addRequisites catches its SQLException, so the broadcast below still fires
        // after a rolled-back batch.
        removeRequisitesByUserId(userId);
        addRequisites(userId, requisites);
        if (notifyListeners) {
            Logger.info(this, "setRequisites");
            Intent intent = new Intent(ACTION_DB_UPDATE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Stamps reqsId on every non-null fine before insert, so the list's own requisite ids are
     * ignored. Any SQLException rolls back the whole batch.
     */
    private synchronized void addFines(long reqsId, List<Fine> fines) {
        try {
            mDb.beginTransaction();
            for (int i = 0; i < fines.size(); i++) {
                Fine fine = fines.get(i);
                if (fine != null) {
                    fine.setRquisiteId(reqsId);
                    mDb.insert("fines", null, fine.toContentValues());
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(this, "Error inserting fine to db: " + e.getMessage(), e);
        } finally {
            mDb.endTransaction();
        }

    }

    /**
     * Not synchronized; clears the fines table for all requisites and always broadcasts.
     */
    public void removeFines() {
        mDb.delete(
                "fines",
                null,
                null);
        Logger.info(this, "removeFines");
        Intent intent = new Intent(ACTION_DB_UPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Deletes only the fines of one requisite, matched by server requisite id, and broadcasts only
     * when notifyListeners is true.
     */
    public synchronized void removeFinesByRequisiteId(long reqsId, boolean notifyListeners) {
        mDb.delete(
                "fines",
                FinesTable.WHERE_REQUISITE_ID,
                new String[]{String.valueOf(reqsId)});

        if (notifyListeners) {
            Logger.info(this, "removeFinesByRequisiteId");
            Intent intent = new Intent(ACTION_DB_UPDATE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Returns the stored fines of one requisite, or an empty list if none match.
     */
    public synchronized List<Fine> getFines(long reqsId) {
        Cursor cursor = mDb.query(
                "fines",
                null,
                FinesTable.WHERE_REQUISITE_ID,
                new String[]{String.valueOf(reqsId)},
                null,
                null,
                null);
        List<Fine> fines = new ArrayList<Fine>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                fines.add(new Fine(cursor));
            }
        } finally {
            cursor.close();
        }
        return fines;
    }

    /**
     * Ids are spliced into WHERE_FINE_ID_IN as text, like the other IN filters.
     */
    public synchronized List<Fine> getFinesByFineId(List<Integer> fineId) {
        String selection = FinesTable.WHERE_FINE_ID_IN.replace("?", TextUtils.join(", ", fineId));
        Cursor cursor = mDb.query("fines", null, selection, null, null, null, null);
        List<Fine> fines = new ArrayList<Fine>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                fines.add(new Fine(cursor));
            }
        } finally {
            cursor.close();
        }
        return fines;
    }

    /**
     * Builds the filter inline rather than from a template, e.g. for requisite 5: status column IN
     * (PAYED id, PAYED2 id) AND requisite column = 5. Not synchronized.
     */
    public List<Fine> getPayedFines(int requisiteId) {
        Object[] fineStates = {Fine.FineState.PAYED.getId(), Fine.FineState.PAYED2.getId()};

        String selection = (new StringBuilder())
                .append(FinesTable.Columns.STATUS.getName())
                .append(" IN (").append(TextUtils.join(", ", fineStates)).append(")")
                .append(" AND ")
                .append(FinesTable.Columns.REQUISITE_ID.getName()).append(" = ").append(requisiteId)
                .toString();

        Cursor cursor = mDb.query("fines", null, selection, null, null, null, null);

        List<Fine> fines = new ArrayList<Fine>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                fines.add(new Fine(cursor));
            }
        } finally {
            cursor.close();
        }
        return fines;
    }

    /**
     * Counts only NOT_PAYED fines, while getNotPayedFinesCount also counts UNPAYABLE ones.
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds even when the table is empty
     * and the result is 0.
     */
    public synchronized long getPayableFinesCount() {
        String[] columns = new String[]{"COUNT(*)"};
        Cursor cursor = mDb.query(
                "fines",
                columns,
                FinesTable.WHERE_STATUS,
                new String[]{String.valueOf(Fine.FineState.NOT_PAYED.getId())},
                null,
                null,
                null);

        int count;
        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        finally {
            cursor.close();
        }
        return count;
    }

    public synchronized int getNotPayedFinesCount() {
        String[] columns = new String[]{"COUNT(*)"};

        // The unpaid count takes both NOT_PAYED and UNPAYABLE states.
        Object[] fineStates = {Fine.FineState.NOT_PAYED.getId(), Fine.FineState.UNPAYABLE.getId()};

        String selection = FinesTable.WHERE_STATUS_IN.replace("?", TextUtils.join(", ", fineStates));

        Cursor cursor = mDb.query(
                "fines",
                columns,
                selection,
                null,
                null,
                null,
                null
                );

        int count;
        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count;
    }

    public synchronized int getPayedFinesCount() {
        String[] columns = new String[]{"COUNT(*)"};

        // Uses the same two paid states as getRequisitesWithPayedFines and getPayedFines.
        Object[] fineStates = {Fine.FineState.PAYED.getId(), Fine.FineState.PAYED2.getId()};

        String selection = FinesTable.WHERE_STATUS_IN.replace("?", TextUtils.join(", ", fineStates));

        Cursor cursor = mDb.query("fines", columns, selection, null, null, null, null );

        int count;
        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Sets the new state and a pay date on every listed fine. The pay date is the start of the
     * current day in the default time zone, in epoch milliseconds, so the same value is stored
     * whatever the state is.
     */
    public synchronized void updateFinesStatusByFineId(Fine.FineState state, List<Integer> fineId) {
        ContentValues values = new ContentValues();
        values.put(FinesTable.Columns.STATUS.getName(), state.getId());
        values.put(FinesTable.Columns.PAY_DATE.getName(), DateMidnight.now().getMillis());

        String where = FinesTable.WHERE_FINE_ID_IN.replace("?", TextUtils.join(", ", fineId));

        mDb.update("fines", values, where, null);
        Logger.info(this, "updateFinesStatusByFineId");
        Intent intent = new Intent(ACTION_DB_UPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * With notifyListeners true this sends two ACTION_DB_UPDATE broadcasts, one from
     * removeFinesByRequisiteId and one below. The old fines are deleted before the new ones are
     * inserted, and the delete is committed even if the insert transaction rolls back.
     */
    public synchronized void setFines(long reqsId, List<Fine> fines, boolean notifyListeners) {
        // The requisite is marked as checked before the fines are replaced, even when the new list
        // is empty.
        updateRequisiteWasChecked(reqsId);
        removeFinesByRequisiteId(reqsId, notifyListeners);
        addFines(reqsId, fines);
        if (notifyListeners) {
            Logger.info(this, "setFines");
            Intent intent = new Intent(ACTION_DB_UPDATE);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    /**
     * Unlike addFines, it does not stamp a requisite id, so each subscription must already carry
     * the id it belongs to. A SQLException rolls back the batch.
     */
    private synchronized void addSubscriptions(List<Subscription> subscriptions) {
        try {
            mDb.beginTransaction();
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                if (subscription != null) {
                    mDb.insert("subscriptions", null, subscription.toContentValues());
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(this, "Error inserting subscription to db: " + e.getMessage(), e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Clears all subscriptions without a broadcast.
     */
    public synchronized void removeSubscriptions() {
        mDb.delete(
                "subscriptions",
                null,
                null);
    }

    /**
     * Private; only setSubscriptions calls it.
     */
    private synchronized void removeSubscriptionsByRequisiteId(long reqsId) {
        mDb.delete(
                "subscriptions",
                SubscriptionsTable.WHERE_REQUISITE_ID,
                new String[]{String.valueOf(reqsId)});
    }

    /**
     * Returns one id per subscription row, so a requisite with several subscriptions appears
     * several times. Repeated ids are harmless in the NOT IN list built from it.
     */
    private synchronized List<Integer> getRequisitesIdsWithSubscriptions() {
        String[] columns = new String[]{SubscriptionsTable.Columns.REQUISITE_ID.getName()};

        Cursor cursor = mDb.query(
                "subscriptions",
                columns,
                null, null, null, null, null);

        List<Integer> requisitesIds = new ArrayList<Integer>(cursor.getCount());

        try {
            while (cursor.moveToNext()) {
                requisitesIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(SubscriptionsTable.Columns.REQUISITE_ID.getName())));
            }
        } finally {
            cursor.close();
        }

        return requisitesIds;
    }

    /**
     * Matches both the requisite id and the channel id of via, and returns the first matching row
     * or null if there is none.
     */
    public synchronized Subscription getSubscription(long reqsId, Subscription.SubscriptionVia via) {
        String selection = SubscriptionsTable.WHERE_REQUISITE_ID_AND_VIA;
        String[] selectionParams = {
                String.valueOf(reqsId),
                String.valueOf(via.getId())
        };
        Cursor cursor = mDb.query(
                "subscriptions",
                null,
                selection,
                selectionParams,
                null,
                null,
                null);
        Subscription subscription = null;

        try {
            if (cursor.moveToNext()) {
                subscription = new Subscription(cursor);
            }
        } finally {
            cursor.close();
        }
        return subscription;
    }

    /**
     * Deletes by reqsId but inserts whatever the list holds, so the list should carry only that
     * requisite's subscriptions; no broadcast is sent.
     */
    public synchronized void setSubscriptions(int reqsId, List<Subscription> subscriptions) {
        removeSubscriptionsByRequisiteId(reqsId);
        addSubscriptions(subscriptions);
    }

    /**
     * Any subscription row for the requisite counts; no further state is checked here.
     */
    public boolean hasActiveSubscriptions(int reqsId) {
        Cursor cursor = mDb.query(
                "subscriptions",
                null,
                SubscriptionsTable.WHERE_REQUISITE_ID,
                new String[]{String.valueOf(reqsId)},
                null, null, null);

        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Not synchronized. Takes the current user id from AuthorizeTable and returns the first of
     * that user's requisites that has no subscription row, or null if every one has one.
     */
    public Requisite getRequisiteWithoutSubscriptions() {
        Requisite requisite = null;
        List<Integer> subscribedRequisiteIds = getRequisitesIdsWithSubscriptions();

        int userId = AuthorizeTable.getInstance().getUserId();

        // replaceFirst with the regex "\\?" fills only the first placeholder, so the second stays
        // bound to userId. For example, ids 4 and 9 with user 15 put "4, 9" into the NOT IN list,
        // and "15" is passed as the argument.
        String selection = RequisitesTable.WHERE_REQUISITE_ID_NOT_IN_AND_USER_ID
                .replaceFirst("\\?", TextUtils.join(", ", subscribedRequisiteIds));
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = mDb.query("requisutes", null, selection, selectionArgs, null, null, null);
        try {
            if (cursor.moveToNext()) {
                requisite = new Requisite(cursor);
            }
        } finally {
            cursor.close();
        }
        return requisite;
    }
}
