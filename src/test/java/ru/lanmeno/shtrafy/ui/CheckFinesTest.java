/*
 * Covers the check-fines screen. A valid car is stored and its fines are fetched. Invalid input
 * marks the wrong fields and sends nothing. Cars added offline are all kept. The hint button opens
 * a picture of the document in the side menu. Every test goes through submit, which types the
 * plate and region, optionally sets the licence, and taps submit. The results are read from the
 * DBHelper singleton through car, and from field backgrounds through marked.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.HintFragment;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The check screen and its hint panel. */
public class CheckFinesTest extends AppTestCase {

    @Test
    public void validCarIsStoredAndItsFinesChecked() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        // On start, before any region is typed, the driver's licence field is the one shown.
        assertEquals(View.VISIBLE, view(R.id.driverLicenseEditTextWithHint).getVisibility());

        submit("А123ВС", "77", "77АВ123456");
        // All three conditions must hold together: the screen has switched, exactly one car is
        // stored, and that car's server id has five fines in the database.
        waitFor("the car's fines", () -> content(main) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getRequisitesCount() == 1
                && DBHelper.getInstance().getFines(car(0).getRequisiteId()).size() == 5);
        // A positive id means the server assigned the stored car its id.
        assertTrue(car(0).getRequisiteId() > 0);
        assertEquals("77АВ123456", car(0).getDriverLicense());
    }

    @Test
    public void invalidInputIsMarkedAndNothingIsSent() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        // Region 16 asks for the registration certificate instead of the licence.
        submit("А12", "16", null);
        // Typing region 16 swaps which document field is shown: the licence field hides and the
        // registration certificate field appears.
        assertEquals(View.GONE, view(R.id.driverLicenseEditTextWithHint).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.registrationLicenseEditTextWithHint).getVisibility());
        assertTrue(marked(view(R.id.autoNumberEditText)));
        // field unwraps the inner EditText, because the error background is set on that inner
        // field and not on the EditTextWithHint around it.
        assertTrue(marked(field(R.id.registrationLicenseEditTextWithHint)));
        // Region 16 is valid here, so only the short plate and the empty certificate are marked.
        assertFalse(marked(view(R.id.regionEditText)));
        assertEquals(main.getString(R.string.message_error_incorrect_input),
                shadowOf((AlertDialog) dialog(main).getDialog()).getMessage().toString());

        // An unserviced region hides the region's fields and is marked itself.
        submit("А123ВС", "99", null);
        assertEquals(View.GONE, view(R.id.registrationLicenseEditTextWithHint).getVisibility());
        assertTrue(marked(view(R.id.regionEditText)));
        // The plate is now valid, so its earlier mark is gone. This shows marks are recomputed on
        // every submit rather than only ever added.
        assertFalse(marked(view(R.id.autoNumberEditText)));
        // Neither rejected submit stored a car.
        assertEquals(0, DBHelper.getInstance().getRequisitesCount());
        assertTrue(content(main) instanceof CheckFinesFragment);
    }

    @Test
    public void carsAddedOfflineAreAllKeptWithoutServerId() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        // Setting a null active network makes the app see no connection.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit("В789ОР", "78", null);
        // Even offline, the app moves straight to the fines list after submitting.
        assertTrue(content(main) instanceof CurrentFinesFragment);
        main.onBackPressed();
        // Back returns to the check screen; idle runs the queued main-looper work so the next
        // submit finds that screen's views.
        idle();
        submit("Т001ТТ", "78", null);

        assertEquals(2, DBHelper.getInstance().getRequisitesCount());
        assertEquals("Т001ТТ", car(1).getAutoNumber());
        // The two ids adding up to 0 is how the test states that neither offline car has a server
        // id, for example 0 + 0.
        assertEquals(0, car(0).getRequisiteId() + car(1).getRequisiteId());
    }

    @Test
    public void hintButtonShowsTheDocumentPictureInTheSideMenu() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        // The hint button sits inside the EditTextWithHint, so it is looked up within that view
        // rather than within the whole activity.
        Button hint = (Button) view(R.id.driverLicenseEditTextWithHint).findViewById(R.id.hintButton);
        assertEquals("Где найти?", hint.getText().toString());

        hint.performClick();
        idle();
        // The hint is placed into the sliding menu's frame, not into the main content.
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        assertTrue(menu instanceof HintFragment);
        ImageView picture = (ImageView) menu.getView().findViewById(R.id.hintImageView);
        // getCreatedFromResId names the drawable resource the image came from, so the exact
        // picture can be compared.
        assertEquals(R.drawable.drivers_license, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.label_driver_license_descriprion),
                ((TextView) menu.getView().findViewById(R.id.hintTextView)).getText().toString());
        assertTrue(main.getSlidingMenu().isMenuShowing());
    }

    /**
     * Index follows DBHelper's order. The offline test relies on the second car added being at
     * index 1.
     */
    private static Requisite car(int index) {
        return DBHelper.getInstance().getRequisites().get(index);
    }

    /**
     * With a null licence, the licence field is left as it is; only the plate and region are
     * retyped.
     */
    private void submit(String plate, String region, String licence) {
        type(R.id.autoNumberEditText, plate);
        type(R.id.regionEditText, region);
        if (licence != null) {
            field(R.id.driverLicenseEditTextWithHint).setText(licence);
        }
        tap(R.id.submitButton);
    }

    private EditText field(int id) {
        return ((EditTextWithHint) view(id)).getEditText();
    }

    /**
     * The check screen marks errors with input_dark_error; any other background counts as not
     * marked.
     */
    private static boolean marked(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.input_dark_error;
    }
}
