/*
 * Covers the current fines list for the first car, read through CurrentFinesExpandableAdapter. The
 * helpers group, child and footer ask the adapter to build views directly, without relying on the
 * list's layout. The helper rows flattens the car's children into divider names and fine ids, so
 * their order can be compared as one list. The first test adds a car offline and then checks it
 * online. It reads the grouping, opens the explanation dialogs, clears and refreshes the fines,
 * follows the data-reliability link, and goes back to the check screen. The second test holds the
 * server's lock to make a check overlap a list load.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.CurrentFinesExpandableAdapter;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.activity.OfertaActivity;
import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.dialog.ProgressDialogFragment;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current fines, grouped per car, checked one by one or all at once. */
public class CurrentFinesTest extends AppTestCase {
    @Test
    public void carsAreCheckedGroupedExplainedAndLinked() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored once the car has been stored offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network the car is stored unsent, and the list shows the not-checked text in its
        // first child.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(R.id.autoNumberEditText, "А123ВС");
        ((EditTextWithHint) view(R.id.driverLicenseEditTextWithHint)).setText("77АВ123456");
        tap(R.id.submitButton);
        // While the car is unchecked, child 0 is a plain text row.
        assertEquals("Штрафы ещё не проверялись", text(child(main, 0)));
        shadowOf(cm).setActiveNetworkInfo(network);

        // Checking the unsent car registers it first, then checks its fines.
        group(main).findViewById(R.id.checkFinesButton).performClick();
        // The test waits on the row count alone. The expected shape is licence fines under DRIVER,
        // plate fines under AUTO, then SUM: seven rows.
        waitFor("the checked fines", () -> rows(main).size() == 7);
        assertEquals(Arrays.asList("DRIVER", "5005", "AUTO", "5001", "5002", "5003", "SUM"), rows(main));
        // A positive server id shows the car was registered before its fines were checked.
        assertTrue(DBHelper.getInstance().getRequisites().get(0).getRequisiteId() > 0);

        // Following the order checked above, child 0 is the DRIVER divider and child 2 is the AUTO
        // divider; each header tap opens a message dialog.
        child(main, 0).findViewById(R.id.driverHeaderView).performClick();
        child(main, 2).findViewById(R.id.autoHeaderView).performClick();
        idle();
        // containsAll is used because messages gathers every added MessageDialogFragment in
        // fragment-manager order, which is not fixed.
        assertTrue(messages(main).containsAll(Arrays.asList(
                "Найдено по водительскому удостоверению", "Найдено по номеру автомобиля")));

        // Removing the fines from the database empties the list after idle, which shows the list
        // follows the stored fines.
        DBHelper.getInstance().removeFines();
        idle();
        assertEquals(0, rows(main).size());
        // Refresh fetches the fines from the server again, back to the same seven rows.
        refresh(main);
        waitFor("the refreshed fines", () -> rows(main).size() == 7);

        footer(main).findViewById(R.id.dataReliabilityTextView).performClick();
        // The intent the link started is fed into a real OfertaActivity, so its title and web
        // content can be read.
        OfertaActivity oferta = Robolectric.buildActivity(OfertaActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("О достоверности данных", oferta.getTitle().toString());
        // The page is loaded with loadDataWithBaseURL, and the shadow keeps the last data passed
        // to it.
        assertTrue(shadowOf((WebView) oferta.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("Сведения о штрафах получены из открытых источников"));

        footer(main).findViewById(R.id.checkOtherFinesButton).performClick();
        idle();
        assertTrue(content(main) instanceof CheckFinesFragment);
    }

    /** A car checked while the list loads from the server, as after login: its dialog goes when all end. */
    @Test
    public void checkDuringLoadLeavesNoProgressDialog() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        type(R.id.autoNumberEditText, "А123ВС");
        ((EditTextWithHint) view(R.id.driverLicenseEditTextWithHint)).setText("77АВ123456");
        tap(R.id.submitButton);
        waitFor("the checked car", () -> content(main) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getNotPayedFinesCount() > 0 && dialog(main) == null);
        chooseFromMenu(R.string.label_menu_help);

        synchronized (mServer) {  // the stand-in answers once this lock is free
            // Switching to a fresh fines screen starts a list request that cannot be answered
            // while the lock is held. The tap below adds a check request, so the two requests
            // overlap.
            main.switchContent(CurrentFinesFragment.newInstance(true));
            main.getSupportFragmentManager().executePendingTransactions();
            group(main).findViewById(R.id.checkFinesButton).performClick();
            // This wait happens inside the lock, so the progress dialog is seen while both
            // requests are still blocked.
            waitFor("the progress dialog", () -> dialog(main) instanceof ProgressDialogFragment);
        }
        // After the lock is released, both requests end, and the progress dialog must be gone
        // rather than left behind by either one.
        waitFor("no progress dialog", () -> dialog(main) == null);
    }

    /** The refresh item (id 1000) as the action bar reports its tap. */
    private static void refresh(BaseSlidingFragmentActivity main) {
        // The tap goes through onMenuItemSelected with the options-panel feature, the same route
        // the action bar uses.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(main, 0, 1000, 0, 0, "refresh"));
    }

    private static ExpandableListView list(BaseSlidingFragmentActivity main) {
        return (ExpandableListView) content(main).getView().findViewById(R.id.currentFinesExpandableListView);
    }

    private static CurrentFinesExpandableAdapter adapter(BaseSlidingFragmentActivity main) {
        return (CurrentFinesExpandableAdapter) list(main).getExpandableListAdapter();
    }

    private static View group(BaseSlidingFragmentActivity main) {
        // A null convertView makes the adapter build a new view; that view is never attached to
        // the list, but its children can still be clicked.
        return adapter(main).getGroupView(0, false, null, list(main));
    }

    private static View child(BaseSlidingFragmentActivity main, int child) {
        return adapter(main).getChildView(0, child, false, null, list(main));
    }

    /** The list's last row: its footer. */
    private static View footer(BaseSlidingFragmentActivity main) {
        ListAdapter rows = list(main).getAdapter();
        // The footer is the last flat position, count minus 1.
        return rows.getView(rows.getCount() - 1, null, list(main));
    }

    /** The first car's rows: a divider by its kind, a fine by its id. */
    private static List<String> rows(BaseSlidingFragmentActivity main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter(main).getChildrenCount(0); i++) {
            Fine fine = adapter(main).getChild(0, i);
            // Null children produce no row and are skipped, so only dividers and fines appear.
            if (fine != null) {
                rows.add(fine.isDivider() ? fine.getDivider().name() : String.valueOf(fine.getFineId()));
            }
        }
        return rows;
    }

    private static List<String> messages(BaseSlidingFragmentActivity main) {
        List<String> messages = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment && fragment.isAdded()) {
                // Each added message fragment's dialog is an AlertDialog, so its shadow can return
                // the message text.
                messages.add(shadowOf((AlertDialog) ((MessageDialogFragment) fragment).getDialog()).getMessage().toString());
            }
        }
        return messages;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
