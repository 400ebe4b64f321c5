/*
 * Runs SplashActivity's start-up against mServer in three settings: every step succeeds, a step
 * fails and is retried, and there is no network. Success is judged by what the chain leaves
 * behind: a valid token, serviced regions, variables, the code table, the FAQ update time, and the
 * main activity open on the fines check.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.activity.SplashActivity;
import ru.lanmeno.shtrafy.ui.dialog.RetryDialogFragment;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash's start-up chain.
 */
public class StartUpTest extends AppTestCase {

    @Test
    public void chainStoresServerDataAndOpensCheckFines() throws Exception {
        BaseSlidingFragmentActivity main = startApp();

        assertFalse(AuthorizeTable.getInstance().isTokenExpired());
        assertTrue(ServicedRegionsTable.getInstance().isRegionServiced("77"));
        assertNotNull(VariablesTable.getInstance().getObtainedBy(1));
        assertNotNull(StaticUpdatesTable.getInstance().getKoapResponseData());
        assertTrue(StaticUpdatesTable.getInstance().getFaqLastUpdate() > 0);
        assertTrue(content(main) instanceof CheckFinesFragment);
    }

    @Test
    public void failedStepOffersRetry() throws Exception {
        // Takes the digits between the last colon and the next slash of the base URL, so the
        // server can come back on the same port that the app's stored URL names.
        int port = Integer.parseInt(mServer.getBaseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        mServer.stop();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the retry dialog", () -> dialog(splash) instanceof RetryDialogFragment);

        // Restarting on that port before retry is tapped lets the repeated step reach the server.
        mServer.start(port);
        AlertDialog alert = (AlertDialog) dialog(splash).getDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the main activity", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        assertFalse(AuthorizeTable.getInstance().isTokenExpired());
    }

    @Test
    public void offlineStartOpensMainWithoutRequests() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // setup() already leaves the main activity's start queued, so the intent is read without
        // waiting: offline, the splash goes straight on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(BaseSlidingFragmentActivity.class.getName(),
                shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The token stays expired, which shows that no token request was made.
        assertTrue(AuthorizeTable.getInstance().isTokenExpired());
    }
}
