/*
 * Fills a fresh database with requisites, fines and subscriptions through DBHelper's own writers,
 * then checks the queries the pay and paid-fines screens read. The checks cover which requisite
 * lacks a subscription, the fine counts by status before and after marking fines paid, replacing a
 * requisite's fines, and removing or adopting requisites. AppTestCase closes and clears the
 * database after each test, so every test starts empty.
 */
package ru.lanmeno.shtrafy.db;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.Subscription;
import ru.lanmeno.shtrafy.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The DBHelper queries the pay and paid-fines screens rest on.
 */
public class DBHelperTest extends AppTestCase {

    /**
     * Requisites 1 to 3 have user id 0 and requisite 4 has user 5. Once 1 and 2 are subscribed,
     * only 3 is left without a subscription.
     */
    @Test
    public void requisiteWithoutSubscriptionsSkipsEverySubscribedOneOfTheUser() {
        DBHelper db = DBHelper.getInstance();
        for (int reqsId = 1; reqsId <= 3; reqsId++) {
            db.addRequisite(requisite(reqsId, 0));
        }
        db.addRequisite(requisite(4, 5));
        subscribe(db, 1);
        subscribe(db, 2);
        assertEquals(3, db.getRequisiteWithoutSubscriptions().getRequisiteId());

        subscribe(db, 3);
        // Requisite 4 has none, but it is another user's.
        assertNull(db.getRequisiteWithoutSubscriptions());
    }

    @Test
    public void fineCountsFollowStatusesAndPayment() {
        DBHelper db = DBHelper.getInstance();
        db.addRequisite(requisite(10, 0));
        db.addRequisite(requisite(20, 0));
        // Requisite 10 gets fines 100 to 103 with statuses 1, 11, 4 and 5. Requisite 20 gets fine
        // 200 with status 1.
        db.setFines(10, fines(10, 1, 11, 4, 5), true);
        db.setFines(20, fines(20, 1), true);
        // Payable: 100 and 200. Not paid: 100, 101 and 200. Paid: 102 and 103, both of requisite
        // 10.
        assertEquals(2, db.getPayableFinesCount());
        assertEquals(3, db.getNotPayedFinesCount());
        assertEquals(2, db.getPayedFinesCount());
        assertEquals(2, db.getPayedFines(10).size());

        // After marking 100 and 200 paid, only 101 is unpaid and not payable, and four fines count
        // as paid.
        db.updateFinesStatusByFineId(Fine.FineState.PAYED, Arrays.asList(100, 200));
        assertEquals(0, db.getPayableFinesCount());
        assertEquals(1, db.getNotPayedFinesCount());
        assertEquals(4, db.getPayedFinesCount());
        Fine paid = db.getFinesByFineId(Arrays.asList(200)).get(0);
        assertEquals(Fine.FineState.PAYED, paid.getState());
        // The pay date is stamped at the time of marking: not in the future, and less than a day
        // ago.
        assertFalse(paid.getPayDate().isAfterNow());
        assertTrue(paid.getPayDate().plusDays(1).isAfterNow());

        // A new check replaces the fines of its requisite only.
        db.setFines(10, fines(10, 1), true);
        // Requisite 10 now holds only fine 100 with status 1, so fine 200 is the one paid fine
        // left, and requisite 20 is the only one with paid fines.
        assertEquals(1, db.getPayableFinesCount());
        assertEquals(1, db.getPayedFinesCount());
        List<Requisite> withPaid = db.getRequisitesWithPayedFines();
        assertEquals(1, withPaid.size());
        assertEquals(20, withPaid.get(0).getRequisiteId());
    }

    @Test
    public void requisitesAreRemovedLinkedOrByInnerIdAndUnlinkedOnesAdopted() {
        DBHelper db = DBHelper.getInstance();
        db.addRequisite(requisite(1, 0));
        db.addRequisite(requisite(2, 7));
        db.addRequisite(requisite(3, 8));
        // Requisites with users 7 and 8 are removed. Only requisite 1, with user id 0, remains.
        db.removeLinkedRequisites();
        List<Requisite> left = db.getRequisites();
        assertEquals(1, left.size());
        assertEquals(1, left.get(0).getRequisiteId());

        // The remaining requisite, with user id 0, is given user 9.
        db.updateUnlinkedRequisitesUserId(9);
        assertEquals(9, db.getRequisites().get(0).getUserId());

        // addRequisite returns the inner id, which is passed straight to the removal. This leaves
        // only requisite 1.
        db.removeRequisitesByInnerId(db.addRequisite(requisite(4, 9)), db.addRequisite(requisite(5, 9)));
        assertEquals(1, db.getRequisitesCount());
    }

    /**
     * Each requisite gets a distinct auto number (1 gives "А001ВС") and region 77.
     */
    private static Requisite requisite(int reqsId, int userId) {
        Requisite requisite = new Requisite();
        requisite.setRequisiteId(reqsId);
        requisite.setAutoNumber("А00" + reqsId + "ВС");
        requisite.setRegionId("77");
        requisite.setUserId(userId);
        return requisite;
    }

    /** Fines of a requisite with the given statuses; their ids are reqsId * 10 + index. */
    private static List<Fine> fines(int reqsId, int... statuses) {
        // Apart from status and id, every fine has the same date, sum 500 and obtained_by 1, so
        // only the status decides the counts.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < statuses.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"fine_id\": ").append(reqsId * 10 + i)
                    .append(", \"date\": \"2026-01-15\", \"sum\": 500, \"status\": ").append(statuses[i])
                    .append(", \"obtained_by\": 1}");
        }
        return Utils.getGson().fromJson(json.append(']').toString(), new TypeToken<List<Fine>>() {
        }.getType());
    }

    private static void subscribe(DBHelper db, int reqsId) {
        // The subscription id is the requisite id, and via is 1. One subscription per requisite is
        // enough to mark it subscribed.
        db.setSubscriptions(reqsId, Utils.getGson().<List<Subscription>>fromJson("[{\"subscription_id\": " + reqsId
                + ", \"reqs_id\": " + reqsId + ", \"via\": 1}]", new TypeToken<List<Subscription>>() {
        }.getType()));
    }
}
