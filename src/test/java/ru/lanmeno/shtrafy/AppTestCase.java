/*
 * Runs each test against a fresh ApiServer, with the app's base-URL preference pointing at it,
 * then tears down the server, the Volley queue, the database and every table singleton by
 * reflection. Helpers in between drive the real screens: startApp walks the splash chain into the
 * main activity, and waitFor pumps the main looper until a condition holds. The screen helpers
 * (view, tap, answer, the menu helpers and login) all act on mMain, so startApp or startMain must
 * run first.
 */
package ru.lanmeno.shtrafy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.ServicedRegionsTable;
import ru.lanmeno.shtrafy.datatable.SettingsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.menu.MenuItem;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.standin.ApiServer;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.activity.SplashActivity;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, which gets a fresh state per test.
 * The app's singletons outlive a test in Robolectric's class loader, so they are dropped after
 * each one and the next test's FGBDDApplication builds them again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Created in startServer and stopped in dropState, so each test gets its own server.
     */
    protected ApiServer mServer;
    /**
     * The application Robolectric built for this test. It is used as the Context for preferences
     * and for building views.
     */
    protected FGBDDApplication mApp;
    /** The main activity started last (startApp, startMain); the screen helpers below act on it. */
    protected BaseSlidingFragmentActivity mMain;
    /** Drives mMain's lifecycle: pause, resume, recreate. */
    protected ActivityController<BaseSlidingFragmentActivity> mController;

    @Before
    public void startServer() throws Exception {
        mServer = new ApiServer(Constants.SALT);
        mServer.start(0);
        // The messages are cleared right after the server starts, before the app can fetch
        // anything, unless a subclass overrides serveUserMessages.
        if (!serveUserMessages()) {
            mServer.clearMessages();
        }
        mApp = (FGBDDApplication) RuntimeEnvironment.getApplication();
        // The URL goes into the default preferences, not SettingsTable's own file, so
        // SettingsTable.clear never removes it. It is written before any activity is built, since
        // activities are only built inside the tests.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Constants.PREF_KEY_BASE_URL, mServer.getBaseUrl()).commit();
    }

    /**
     * The stand-in greets every new user with messages; only the tests of those keep them.
     */
    protected boolean serveUserMessages() {
        return false;
    }

    /**
     * The server is stopped first, then the Volley queue. The database is closed before its field
     * is cleared. The table singletons are cleared last, so the next test's application starts
     * from nothing.
     */
    @After
    public void dropState() throws Exception {
        mServer.stop();
        ((RequestQueue) staticField(RequestManager.class, "mRequestQueue").get(null)).stop();
        Field db = staticField(DBHelper.class, "sInstance");
        // The check skips closing when the test never created a DBHelper.
        if (db.get(null) != null) {
            ((DBHelper) db.get(null)).close();
            db.set(null, null);
        }
        // This list must name every table that caches itself in a static field called mInstance. A
        // table left out carries its state into the next test. A renamed field makes
        // getDeclaredField throw NoSuchFieldException, and the teardown fails.
        for (Class<?> table : new Class<?>[]{AuthorizeTable.class, SettingsTable.class,
                ServicedRegionsTable.class, StaticUpdatesTable.class, UserTable.class, VariablesTable.class}) {
            staticField(table, "mInstance").set(null, null);
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds private fields declared on the class itself. setAccessible lets
        // get(null) and set(null, …) reach those static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the condition holds; Volley answers on its own threads.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time. Each round first runs the main looper's due
        // tasks, so that answers posted back from Volley's threads are delivered before the
        // condition is checked. It then sleeps 10 ms so those threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // The message names what was awaited, so a timeout shows which step stalled.
        fail("Timed out waiting for " + what);
    }

    /**
     * Launches the splash as the launcher does and, once its chain starts the main activity,
     * starts that one with the intent the splash sent.
     */
    protected BaseSlidingFragmentActivity startApp() throws Exception {
        // setup runs the splash through create, start and resume, the same as a launch from the
        // launcher.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Peek leaves the started intent queued. The next line takes it off the queue, so it is
        // read only once.
        waitFor("the main activity", () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        return startMain(intent);
    }

    protected BaseSlidingFragmentActivity startMain(Intent intent) throws Exception {
        // The controller is kept so tests can pause, resume or recreate the same activity later.
        mController = Robolectric.buildActivity(BaseSlidingFragmentActivity.class, intent).setup();
        // Runs the work the activity posted while it was being set up, before the caller looks at
        // its screens.
        idle();
        mMain = mController.get();
        return mMain;
    }

    /**
     * Runs the main looper's tasks that are due.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The dialog fragment on top, or null.
     */
    protected static DialogFragment dialog(FragmentActivity activity) {
        DialogFragment found = null;
        // The support library's fragment list can be null when no fragment was ever added, hence
        // the check.
        if (activity.getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // The loop keeps the last match in the manager's list. isAdded skips fragments
                // that are already dismissed but still listed.
                if (fragment instanceof DialogFragment && fragment.isAdded()) {
                    found = (DialogFragment) fragment;
                }
            }
        }
        return found;
    }

    /**
     * All texts shown under the view, one per line.
     */
    protected static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collectTexts(view, builder);
        return builder.toString();
    }

    private static void collectTexts(View view, StringBuilder builder) {
        // A GONE or INVISIBLE view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An EditText is also a TextView. An empty one with hint "Email" adds "[Email]", which
            // keeps placeholders apart from typed text.
            if (textView.getText().length() > 0) {
                builder.append(textView.getText()).append('\n');
            } else if (textView.getHint() != null) {
                builder.append('[').append(textView.getHint()).append("]\n");
            }
        }
        // Depth-first in child order, so the lines follow the layout's order on screen.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /**
     * The view with this id on the screen shown in the content frame.
     */
    protected View view(int id) {
        // Needs a fragment in the content frame whose view has been created. Otherwise getView
        // returns null.
        return content(mMain).getView().findViewById(id);
    }

    /**
     * Sets the whole text as one change and does not run the looper, unlike tap.
     */
    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void tap(int id) {
        // The looper runs after the click so that work the click handler posted is done before the
        // next step.
        view(id).performClick();
        idle();
    }

    /**
     * Waits for a dialog of the type, checks its message (unless 0) and confirms it.
     */
    protected void answer(Class<?> type, int message) throws Exception {
        // The dialog may only appear after a network answer arrives, so this waits instead of
        // checking once. The dialog fragment must build an AlertDialog for the cast on the next
        // line to hold.
        waitFor(type.getSimpleName(), () -> type.isInstance(dialog(mMain)));
        AlertDialog alert = (AlertDialog) dialog(mMain).getDialog();
        if (message != 0) {
            assertEquals(mMain.getString(message), String.valueOf(shadowOf(alert).getMessage()));
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Taps the action-bar menu item and returns the texts of the open side menu, one per entry.
     */
    protected List<String> openMenu() {
        // Uses the activity's shadow to select the action-bar item, then idles so the side menu is
        // laid out before its texts are read.
        shadowOf(mMain).clickMenuItem(R.id.action_menu);
        idle();
        // Hints of empty text fields inside the menu frame also come back, as "[hint]" entries.
        return Arrays.asList(texts(mMain.findViewById(R.id.menu_frame)).split("\n"));
    }

    /**
     * Taps the row of the open side menu with this title.
     */
    protected void tapMenuRow(String title) {
        ListView list = (ListView) mMain.findViewById(R.id.menuListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle())) {
                // getChildAt takes a child index, not an adapter position. With the first visible
                // position at 2, row 5 is child 3.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        }
        fail("No menu row " + title);
    }

    /**
     * Opens the side menu and taps the row with this label.
     */
    protected void chooseFromMenu(int label) {
        // The texts openMenu returns are not needed here.
        openMenu();
        tapMenuRow(mMain.getString(label));
    }

    /**
     * Logs in as the stand-in's registered driver through the menu's login screen.
     */
    protected void login() throws Exception {
        openMenu();
        // Matches the row's title text exactly.
        tapMenuRow("Вход");
        assertTrue(content(mMain) instanceof LoginFragment);
        type(R.id.emailEditText, "driver@example.ru");
        type(R.id.passwordEditText, "secret1");
        // Clicks without idling, because the waitFor below runs the looper.
        mMain.findViewById(R.id.loginButton).performClick();
        // Waits for three things: the fines screen is shown, the database has unpaid fines, and no
        // dialog is open. Only then can the caller act on the screen without a dialog in the way.
        waitFor("the user's fines", () -> content(mMain) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getNotPayedFinesCount() > 0 && dialog(mMain) == null);
    }
}
