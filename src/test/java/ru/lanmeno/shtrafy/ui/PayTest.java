/*
 * Pays fines through the UI against mServer and checks the sums, the order status polling and the
 * receipts. checkCar starts the app and checks a car until its unpaid fines are listed. tap finds
 * a view by id, optionally the one tagged with a given fine, and scrolls the fines list when the
 * view is not laid out yet. waitForScreen and waitForMessage block until a fragment or a message
 * dialog is up. Time is driven through mLooper: idleFor moves the main looper's clock and runs
 * whatever falls due, which is how the 5-second status polls are stepped.
 */
package ru.lanmeno.shtrafy.ui;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.dialog.RetryDialogFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.PayFineFragment;
import ru.lanmeno.shtrafy.ui.fragment.PayFragment;
import ru.lanmeno.shtrafy.ui.fragment.PaySuccessFragment;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying fines from the current fines screen.
 */
public class PayTest extends AppTestCase {

    /**
     * Shared by tests and helpers; the polling assertions depend on advancing simulated
     * main-thread time through it rather than waiting.
     */
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());

    @Test
    public void payFineAsksFioAndOkatoPollsStatusAndSendsReceipts() throws Exception {
        BaseSlidingFragmentActivity main = checkCar("Е777КХ", "16", R.id.registrationLicenseEditTextWithHint, "16ХК654321");
        // Fine 5006 is told apart by the Fine stored in each row's tag; see find().
        tap(main, R.id.payButton, 5006);
        View pay = waitForScreen(main, PayFineFragment.class, R.id.tatOkatoView);

        // One fine of 500 plus a fee of 25 gives the 525 total asserted below; no fine failed, so
        // the failed panel stays hidden.
        assertEquals("1 штраф", text(pay, R.id.finesCountTextView));
        assertEquals("500 руб.", text(pay, R.id.finesSumTextView));
        assertEquals("25 руб.", text(pay, R.id.finesFeeTextView));
        assertEquals("525 руб.", text(pay, R.id.finesTotalSumTextView));
        assertEquals(View.GONE, pay.findViewById(R.id.failedFinesExpandablePanel).getVisibility());
        assertTrue(texts(pay).contains("Нажимая «Оплатить», я принимаю условия договора оферты"));
        assertTrue(texts(pay).contains("Казань"));

        ((EditText) pay.findViewById(R.id.fioEditText)).setText("Иванов Иван Иванович");
        pay.findViewById(R.id.payButton).performClick();
        View form = waitForScreen(main, PayFragment.class, R.id.webView);
        // Read right after the pay tap, this is the order that tap created, and the form must load
        // the payform URL for that id.
        int orderId = mServer.getLastOrderId();
        assertTrue(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl()
                .endsWith("/payform?order_id=" + orderId));

        // The first poll finds the order unpaid and schedules the next one 5 s on.
        mLooper.idleFor(Duration.ofSeconds(5));
        waitFor("the next status poll",
                () -> mLooper.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 4000);
        // The order is still unpaid, so the pay form stays.
        assertTrue(content(main) instanceof PayFragment);

        // A poll in flight when the screen pauses is dropped; polling starts again on resume.
        mLooper.idleFor(Duration.ofSeconds(5));
        // Pausing before marking the order paid means any poll that could see the payment falls
        // inside the pause.
        mController.pause();
        mServer.markOrderPaid(orderId);
        // Three rounds of real sleep plus 6 simulated seconds give a request already sent time to
        // return and a scheduled poll time to fall due; the screen must still not change while
        // paused.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            mLooper.idleFor(Duration.ofSeconds(6));
        }
        assertTrue(content(main) instanceof PayFragment);
        mController.resume();
        // After resume, one poll interval is enough for the app to see the paid order and open the
        // success screen.
        mLooper.idleFor(Duration.ofSeconds(5));
        View success = waitForScreen(main, PaySuccessFragment.class, R.id.payedFinesListView);
        assertTrue(texts(success).contains("500 руб."));
        // The paid state is also written to the database for fine 5006.
        assertEquals(Fine.FineState.PAYED, DBHelper.getInstance()
                .getFinesByFineId(Collections.singletonList(5006)).get(0).getState());

        ((EditText) success.findViewById(R.id.emailEditText)).setText("driver@example.ru");
        success.findViewById(R.id.getBillButton).performClick();
        assertEquals(mApp.getString(R.string.message_info_receipt_requested), waitForMessage(main));
    }

    @Test
    public void payAllShowsFinesPaidMeanwhileAndRejectsLatinFio() throws Exception {
        BaseSlidingFragmentActivity main = checkCar("А123ВС", "77", R.id.driverLicenseEditTextWithHint, "77АВ123456");
        tap(main, R.id.payButton, 5001);
        waitForScreen(main, PayFineFragment.class, R.id.fioView);
        // Fine 5001 gets paid elsewhere (its order is paid) while the app still lists it unpaid.
        mServer.markOrderPaid(mServer.getLastOrderId());
        // Going back and idling a second lets the current fines list settle before pay-all is
        // tapped.
        main.onBackPressed();
        waitFor("current fines", () -> content(main) instanceof CurrentFinesFragment);
        mLooper.idleFor(Duration.ofSeconds(1));

        // fineId 0 matches the first visible pay-all button without a tag check.
        tap(main, R.id.payAllButton, 0);
        View pay = waitForScreen(main, PayFineFragment.class, R.id.failedFinesExpandablePanel);
        // Two fines remain payable; the one paid meanwhile goes to the failed list, whose
        // description and single row are checked.
        assertEquals("2 штрафа", text(pay, R.id.finesCountTextView));
        assertEquals("1 575 руб.", text(pay, R.id.finesTotalSumTextView));
        assertTrue(text(pay, R.id.failedFinesDescTextView).startsWith("Эти штрафы нельзя оплатить"));
        assertEquals(1, ((ListView) pay.findViewById(R.id.failedFinesListView)).getCount());
        // Unlike the region 16 car, this one shows the name field but hides tatOkatoView.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.fioView).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.tatOkatoView).getVisibility());

        ((EditText) pay.findViewById(R.id.fioEditText)).setText("Ivanov Ivan");
        pay.findViewById(R.id.payButton).performClick();
        // A name in Latin letters is refused with this message, and the screen stays.
        assertEquals(mApp.getString(R.string.message_error_incorrect_fio), waitForMessage(main));
        assertTrue(content(main) instanceof PayFineFragment);
    }

    /** The order could not be created and its retry dialog was dismissed: pay does nothing. */
    @Test
    public void payWithoutOrderDoesNothing() throws Exception {
        BaseSlidingFragmentActivity main = checkCar("А123ВС", "77", R.id.driverLicenseEditTextWithHint, "77АВ123456");
        // With the server stopped, the order for the fine cannot be created, which brings up the
        // retry dialog.
        mServer.stop();
        tap(main, R.id.payButton, 5001);
        waitFor("the retry dialog", () -> dialog(main) instanceof RetryDialogFragment);
        // Back dismisses the retry without retrying, which leaves the pay screen without an order.
        dialog(main).getDialog().onBackPressed();
        idle();
        assertTrue(dialog(main) == null);
        // content(main) is the pay screen here; its pay button must neither navigate nor open any
        // dialog.
        content(main).getView().findViewById(R.id.payButton).performClick();
        idle();
        assertTrue(content(main) instanceof PayFineFragment && dialog(main) == null);
    }

    /** Starts the app, checks a car on the check screen and waits for its fines on screen. */
    private BaseSlidingFragmentActivity checkCar(String plate, String region, int fieldId, String value)
            throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        type(R.id.autoNumberEditText, plate);
        type(R.id.regionEditText, region);
        ((EditTextWithHint) view(fieldId)).setText(value);
        view(R.id.submitButton).performClick();
        // Waits for the list screen, at least one stored unpaid fine and no dialog over it. The
        // one-second idle then runs the list's pending work so tap can find its rows.
        waitFor("the fines", () -> content(main) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getNotPayedFinesCount() > 0 && dialog(main) == null);
        mLooper.idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Taps the visible view with this id (of this fine if fineId > 0), scrolling down to it if needed. */
    private void tap(BaseSlidingFragmentActivity main, int id, int fineId) {
        // ListView holds views only for rows in view, so a lower row is missing from the first
        // search.
        View view = find(content(main).getView(), id, fineId);
        if (view == null) {
            ListView list = (ListView) content(main).getView().findViewById(R.id.currentFinesExpandableListView);
            // Selecting the last item scrolls the fines list to the bottom. 100 ms of looper time
            // lets it build the rows now in view before the second search.
            list.setSelection(list.getCount() - 1);
            mLooper.idleFor(Duration.ofMillis(100));
            view = find(list, id, fineId);
        }
        assertTrue("no view to tap", view != null);
        view.performClick();
    }

    private static View find(View root, int id, int fineId) {
        // A hidden view and its whole subtree are skipped, so a button inside a collapsed or gone
        // panel is never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        Object fine = root.getTag(R.id.TAG_KEY_FINE);
        // With fineId 0 any view with the id matches. Otherwise the view must carry a Fine under
        // TAG_KEY_FINE, because the tag is cast without a check. The search is depth-first in
        // child order, so the first match in layout order wins.
        if (root.getId() == id && (fineId == 0 || ((Fine) fine).getFineId() == fineId)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, fineId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View waitForScreen(final BaseSlidingFragmentActivity main, final Class<?> screen, final int shownId)
            throws Exception {
        // A screen counts as shown only when it is the content, no dialog covers it and the given
        // view is visible, so callers pass a view whose visibility marks the state they need.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(content(main)) && dialog(main) == null
                && content(main).getView().findViewById(shownId).getVisibility() == View.VISIBLE);
        return content(main).getView();
    }

    private String waitForMessage(final BaseSlidingFragmentActivity main) throws Exception {
        waitFor("a message", () -> dialog(main) instanceof MessageDialogFragment);
        // Runs pending main-looper work so the dialog is shown before its message view is looked
        // up.
        idle();
        return text(dialog(main).getDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static String text(View root, int id) {
        // Runs of whitespace, no-break spaces and narrow no-break spaces become one plain space,
        // so a sum formatted with a grouping separator, such as 1 575, equals the plain literal "1
        // 575 руб.".
        return ((TextView) root.findViewById(id)).getText().toString().replaceAll("[\\s\\u00a0\\u202f]+", " ");
    }
}
