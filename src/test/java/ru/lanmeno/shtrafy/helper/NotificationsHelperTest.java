/*
 * Checks that NotificationsHelper posts a notification under a caller-chosen id and later removes
 * it by that same id. The Robolectric shadow of the system NotificationManager is what the test
 * inspects. It keeps posted notifications by id, so one id can be read back, and its size shows
 * how many are still posted. The posted notification must carry the given title and text, clear
 * itself when tapped, and open the given activity.
 */
package ru.lanmeno.shtrafy.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A status-bar notification created and cancelled.
 */
public class NotificationsHelperTest extends AppTestCase {

    @Test
    public void notificationShownThenCancelled() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = new Intent(mApp, BaseSlidingFragmentActivity.class);
        // The id 7001 links the three steps: the shadow lookup below and the cancel call both use
        // it.
        NotificationsHelper.getInstance().createNotification(mApp, 7001, "Штрафы оплачены", "Заказ 7001 оплачен", open);

        Notification shown = shadowOf(manager).getNotification(7001);
        assertEquals("Штрафы оплачены", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Заказ 7001 оплачен", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The shadow's saved intent is the one the PendingIntent was built from. Only the
        // component is compared, so any extras or flags the helper adds do not affect the check.
        assertEquals(open.getComponent(), shadowOf(shown.contentIntent).getSavedIntent().getComponent());

        NotificationsHelper.getInstance().cancel(mApp, 7001);
        // A size of 0 shows that cancel removed the only notification that was posted.
        assertEquals(0, shadowOf(manager).size());
    }
}
