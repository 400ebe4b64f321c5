/*
 * Checks three ways a session ends: logout from the menu, server error 102 on the token call, and
 * the app's own expiry check. Each path must clear or keep local data as asserted and then restart
 * through SplashActivity. startedSplash drains the application's started intents and demands
 * exactly one splash start. restartFrom replays that intent through a fresh SplashActivity and
 * takes over the main activity it starts, so the test can see where the restarted app lands. The
 * LOGIN_AFTER_START extra tells which landing is expected.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.Constants;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.standin.ApiServer;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.activity.SplashActivity;
import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logout from the menu, forced logout on API error 102, restart on an expired token.
 */
public class SessionTest extends AppTestCase {

    /**
     * Extra key read from the splash restart intent; when true, the restarted app opens the login
     * screen, otherwise the fines check.
     */
    private static final String LOGIN_AFTER_START = "EXTRAS_KEY_LOGIN_AFTER_START";
    /** CurrentFinesFragment's refresh item in the action bar. */
    private static final int REFRESH = 1000;

    @Test
    public void logoutFromMenuClearsSessionAndRestarts() throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        login();
        openMenu();
        tapMenuRow("Выход");
        // The logout question is the dialog now shown on main.
        AlertDialog question = (AlertDialog) dialog(main).getDialog();
        assertTrue(texts(question.getWindow().getDecorView()).contains("Выйти из профиля?"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout is over once the token reads as expired. The checks below expect the token
        // gone, the user inactive and no cars or unpaid fines left.
        waitFor("the logout", () -> AuthorizeTable.getInstance().isTokenExpired());

        assertNull(AuthorizeTable.getInstance().getAccessToken());
        assertFalse(UserTable.getInstance().isUserActive());
        assertEquals(0, DBHelper.getInstance().getRequisitesCount());
        assertEquals(0, DBHelper.getInstance().getNotPayedFinesCount());
        Intent restart = startedSplash();
        // Both flags must be set; the mask ignores any other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The default of true makes a missing extra fail: a plain logout is not followed by the
        // login screen.
        assertFalse(restart.getBooleanExtra(LOGIN_AFTER_START, true));

        BaseSlidingFragmentActivity again = restartFrom(restart);
        assertTrue(content(again) instanceof CheckFinesFragment);
        // A logged-out menu offers the login row.
        assertTrue(openMenu().contains("Вход"));
    }

    @Test
    public void sessionUnknownToServerForcesLoginScreen() throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        login();
        // A new server knows no session; the next token call gets error 102. It gets a port of its
        // own: the app's kept-alive connections to the old one would fail as network errors.
        mServer.stop();
        mServer = new ApiServer(Constants.SALT);
        mServer.clearMessages();
        mServer.start(0);
        // The app takes its base URL from this preference, so it must name the new server's port
        // before the refresh.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Constants.PREF_KEY_BASE_URL, mServer.getBaseUrl()).commit();
        shadowOf(main).clickMenuItem(REFRESH);
        // The logout runs as the answer is parsed, before its error reaches the screen.
        waitFor("the refresh's error", () -> dialog(main) instanceof MessageDialogFragment);

        // Unlike the menu logout, this one restarts into login, with the reason shown as a message
        // over the login screen.
        assertTrue(AuthorizeTable.getInstance().isTokenExpired());
        assertFalse(UserTable.getInstance().isUserActive());
        assertEquals(0, DBHelper.getInstance().getRequisitesCount());
        Intent restart = startedSplash();
        // The default of false makes a missing extra fail.
        assertTrue(restart.getBooleanExtra(LOGIN_AFTER_START, false));

        BaseSlidingFragmentActivity again = restartFrom(restart);
        assertTrue(content(again) instanceof LoginFragment);
        assertTrue(dialog(again) instanceof MessageDialogFragment);
        assertTrue(texts(dialog(again).getDialog().getWindow().getDecorView())
                .contains(again.getString(R.string.message_error_token_error)));
    }

    @Test
    public void expiredTokenRestartsBeforeTokenCall() throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        mServer.setTokenLifetime(10);  // room for the login's calls on a slow machine
        login();
        assertFalse(AuthorizeTable.getInstance().isTokenExpired());
        // Waits in real time for the short lifetime to run out; the server is still up at this
        // point.
        waitFor("the session's end", () -> AuthorizeTable.getInstance().isTokenExpired());

        // The server is down now, so only the app's own expiry check can restart it.
        mServer.stop();
        shadowOf(main).clickMenuItem(REFRESH);
        waitFor("the refresh's end", () -> dialog(main) instanceof MessageDialogFragment);
        // A registered user is asked to log in again after the restart; nothing is dropped here.
        assertTrue(startedSplash().getBooleanExtra(LOGIN_AFTER_START, false));
        assertEquals(1, DBHelper.getInstance().getRequisitesCount());
    }

    /**
     * The one start of the splash since the last call.
     */
    private Intent startedSplash() {
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later call sees only newer starts. Intents without a component, or for other
        // activities, are dropped.
        List<Intent> found = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
                found.add(next);
            }
        }
        // Zero splash starts fails, and so do several.
        assertEquals("Starts of the splash", 1, found.size());
        return found.get(0);
    }

    /**
     * Runs the splash with the app's restart intent and starts the main activity it opens
     * (the helpers act on that one from then on).
     */
    private BaseSlidingFragmentActivity restartFrom(Intent intent) throws Exception {
        // setup() takes the splash through create, start and resume, with the restart intent as
        // its own.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash starts the main activity for a result; that intent is handed to startMain.
        waitFor("the main activity", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        return startMain(shadowOf(splash).getNextStartedActivityForResult().intent);
    }
}
