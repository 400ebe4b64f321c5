/*
 * Drives the my-autos screens end to end on mMain. addAuto fills the check-fines form and waits
 * until the car is stored. openRow opens the list from the menu, checks every stored car's row
 * against DBHelper and taps one. delete sends auto info's delete action and confirms its question.
 * Each test calls startApp first, because the helpers act on mMain and on the database it sets up.
 * The position passed to openRow is expected to match the order of DBHelper.getRequisites().
 */
package ru.lanmeno.shtrafy.ui;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.widget.*;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.ui.dialog.*;
import ru.lanmeno.shtrafy.ui.fragment.*;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My autos list, auto info, deleting a requisite. */
public class MyAutosTest extends AppTestCase {

    @Test
    public void listOpensAutoInfoAndDeletesRequisite() throws Exception {
        startApp();
        addAuto("А123ВС", "77", "77АВ123456");
        openRow(0);
        String info = texts(content(mMain).getView());
        // Screen type and text are checked in one assertion, with the collected text as the
        // failure message, so a wrong screen shows what it displayed.
        assertTrue(info, content(mMain) instanceof AutoInfoFragment && info.contains("А123ВС 77") && info.contains("77АВ123456"));

        delete();
        // The deletion is not over when delete() returns, so the count is awaited before the
        // screen is checked; with no car left the app lands on the fines check, not the list.
        waitFor("the requisite deleted", () -> DBHelper.getInstance().getRequisitesCount() == 0);
        assertTrue(content(mMain) instanceof CheckFinesFragment);
    }

    /** With another car left, deleting returns to the list without it; active subscriptions are warned of. */
    @Test
    public void deletingOneOfTwoReturnsToListAndWarnsOfSubscriptions() throws Exception {
        startApp();
        addAuto("В789ОР", "78", null);
        // A GCM registration id is stored between the two cars, so the second car is added with an
        // id present, which the subscription wait below relies on.
        mApp.getSharedPreferences(GCMRegistrar.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(GCMRegistrar.PREF_KEY_REG_ID, "gcm-1").commit();
        addAuto("А123ВС", "77", "77АВ123456");
        openRow(1);
        // Index 1 of getRequisites() is taken to be the second car added, the same one opened as
        // row 1.
        int reqsId = DBHelper.getInstance().getRequisites().get(1).getRequisiteId();
        waitFor("subscriptions", () -> DBHelper.getInstance().hasActiveSubscriptions(reqsId));

        // This car has active subscriptions, so the delete question must carry the subscription
        // warning.
        assertTrue(delete().contains(mMain.getString(R.string.message_warning_subscriptions_disabling)));
        // The wait also requires the view, since texts() reads it next.
        waitFor("the list", () -> content(mMain) instanceof MyAutosFragment && content(mMain).getView() != null);
        String list = texts(content(mMain).getView());
        assertTrue(list, list.contains("В789ОР 78") && !list.contains("А123ВС"));
        assertEquals(1, DBHelper.getInstance().getRequisitesCount());
    }

    /** A car kept offline is marked as unknown to the server and opens the fines check, not auto info. */
    @Test
    public void offlineAutoIsMarkedAndOpensCheckFines() throws Exception {
        startApp();
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the car is kept without a positive requisite id, so openRow
        // expects its row to carry the not-registered label.
        addAuto("В789ОР", "78", null);
        openRow(0);
        assertTrue(content(mMain) instanceof CheckFinesFragment);
        assertEquals("В789ОР", ((EditText) view(R.id.autoNumberEditText)).getText().toString());
    }

    private void addAuto(String plate, String region, String licence) throws Exception {
        // Skips the menu when the form is already shown, as right after startApp or after the last
        // car was deleted.
        if (!(content(mMain) instanceof CheckFinesFragment)) {
            chooseFromMenu(R.string.label_menu_check_fines);
        }
        type(R.id.autoNumberEditText, plate);
        type(R.id.regionEditText, region);
        if (licence != null) {
            ((EditTextWithHint) view(R.id.driverLicenseEditTextWithHint)).setText(licence);
        }
        // The count taken before submit lets the wait tell a new row from existing ones. The wait
        // also requires the form to be gone and no progress dialog, so the next step starts on a
        // settled screen.
        long count = DBHelper.getInstance().getRequisitesCount();
        view(R.id.submitButton).performClick();
        waitFor("the car stored", () -> DBHelper.getInstance().getRequisitesCount() > count
                && !(content(mMain) instanceof CheckFinesFragment) && !(dialog(mMain) instanceof ProgressDialogFragment));
    }

    /** Opens my autos from the menu, checks every car's row and taps one. */
    private void openRow(int position) {
        chooseFromMenu(R.string.label_menu_my_autos);
        String list = texts(content(mMain).getView());
        for (Requisite car : DBHelper.getInstance().getRequisites()) {
            assertTrue(list, list.contains(car.getAutoNumberWithRegion()));
            // A car with a requisite id of zero or below must bring the not-registered label and
            // any other car must not. The label is looked for in the whole list's text, so a list
            // mixing both kinds of car fails here.
            assertEquals(car.getRequisiteId() <= 0, list.contains(mMain.getString(R.string.label_list_item_not_registered)));
        }
        ((ListView) view(R.id.myAutosListView)).performItemClick(null, position, position);
        idle();
    }

    /** Taps auto info's delete action and confirms; returns the question asked. */
    private String delete() throws Exception {
        ((BaseFragment) content(mMain)).onOptionsItemSelected(new ActionMenuItem(mMain, 0, 1001, 0, 0, ""));
        waitFor("the question", () -> dialog(mMain) instanceof QuestionDialogFragment);
        AlertDialog alert = (AlertDialog) dialog(mMain).getDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message is read from the shadow after the click, so the caller still gets the
        // question once the dialog has been answered.
        return String.valueOf(shadowOf(alert).getMessage());
    }
}
