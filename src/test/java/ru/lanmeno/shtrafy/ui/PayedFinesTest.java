/*
 * Checks the paid-fines screens. openPayedFines checks a car that has a paid fine, opens the
 * paid-fines list from the menu and expands the first car; after that, child 0 of the expandable
 * list is the car's group row and child 1 its fine row. One test opens the fine's info and then
 * its bill screen. The other opens the bill straight from the row's button and sends the receipt
 * by email. idleFor100Millis advances the main looper by 100 ms so that the work posted by each
 * click runs.
 */
package ru.lanmeno.shtrafy.ui;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Koap;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.GetBillFragment;
import ru.lanmeno.shtrafy.ui.fragment.PayedFineInfoFragment;
import ru.lanmeno.shtrafy.ui.fragment.PayedFinesFragment;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paid fines list, a paid fine's info and its receipt.
 */
public class PayedFinesTest extends AppTestCase {

    @Test
    public void paidFinesListOpensFineInfoAndItsBill() throws Exception {
        BaseSlidingFragmentActivity main = openPayedFines();
        ExpandableListView list = list(main);
        // Child 1 exists only because openPayedFines expanded group 0.
        String row = texts(list.getChildAt(1));
        assertTrue(row, texts(list.getChildAt(0)).contains("Е777КХ 16\n1 штраф"));
        // No-break and narrow no-break spaces in the formatted sum become plain spaces before the
        // comparison.
        assertTrue(row, row.replace('\u00a0', ' ').replace('\u202f', ' ').contains("1 000 руб."));

        // The cached code table is outdated: it lacks the fine's article.
        StaticUpdatesTable.getInstance().setKoapResponseData(new HashMap<Integer, Koap>());
        // The fine row at flat position 1 is clicked, with the item id the list reports for that
        // position.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idleFor100Millis();
        assertTrue(content(main) instanceof PayedFineInfoFragment);
        // With the article missing from the code table, the info screen hides koapTextView.
        assertEquals(View.GONE, view(R.id.koapTextView).getVisibility());
        String info = texts(content(main).getView());
        // The expected date is 95 days before today in day.month.year form, so the assertion
        // follows the calendar rather than a fixed string.
        assertTrue(info, info.contains("Оплачен") && info.contains("18810116000000005007")
                && info.contains(LocalDate.now().minusDays(95).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));

        view(R.id.getBillButton).performClick();
        idleFor100Millis();
        assertTrue(content(main) instanceof GetBillFragment);
    }

    @Test
    public void billShowsReceiptAndSendsItByEmail() throws Exception {
        final BaseSlidingFragmentActivity main = openPayedFines();
        // The row's billButton opens the bill directly, without going through the info screen.
        list(main).getChildAt(1).findViewById(R.id.billButton).performClick();
        idleFor100Millis();
        final View bill = content(main).getView();
        final WebView webView = (WebView) bill.findViewById(R.id.webView);
        // The receipt arrives as HTML through loadDataWithBaseURL, so the wait ends once the
        // WebView has been given data.
        waitFor("the receipt", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Постановление № 18810116000000005007"));

        ((EditText) bill.findViewById(R.id.emailEditText)).setText("driver@example.ru");
        bill.findViewById(R.id.getBillButton).performClick();
        waitFor("the message", () -> dialog(main) instanceof MessageDialogFragment);
        // A short idle lets the message dialog be shown before its text is read.
        idleFor100Millis();
        assertEquals(main.getString(R.string.message_info_receipt_requested), ((TextView) dialog(main).getDialog()
                .getWindow().getDecorView().findViewById(android.R.id.message)).getText().toString());
    }

    /** Checks a car with a paid fine (5007, status 5), opens "paid fines" from the menu, expands the car. */
    private BaseSlidingFragmentActivity openPayedFines() throws Exception {
        final BaseSlidingFragmentActivity main = startApp();
        type(R.id.autoNumberEditText, "Е777КХ");
        type(R.id.regionEditText, "16");
        ((EditTextWithHint) view(R.id.registrationLicenseEditTextWithHint)).setText("16ХК654321");
        view(R.id.submitButton).performClick();
        // Waits until the check has stored a paid fine and no dialog remains, so the paid-fines
        // list has a car to show.
        waitFor("the fines", () -> content(main) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getPayedFinesCount() > 0 && dialog(main) == null);

        chooseFromMenu(R.string.label_menu_payed_fines);
        idleFor100Millis();
        assertTrue(content(main) instanceof PayedFinesFragment);
        ExpandableListView list = list(main);
        // Clicking group 0 expands it, which puts the fine row at position 1.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idleFor100Millis();
        return main;
    }

    private static ExpandableListView list(BaseSlidingFragmentActivity main) {
        return (ExpandableListView) content(main).getView().findViewById(R.id.payedFinesExpandableListView);
    }

    private static void idleFor100Millis() {
        // Moves the main looper's clock 100 ms on and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
