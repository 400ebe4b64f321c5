/*
 * Covers opening one fine from the current fines list and the FineInfoFragment it shows.
 * carWithFines adds a known car and waits until its list is complete. openFine finds the fine's
 * child by id, turns it into a flat list position and performs an item click the way a tap would.
 * The first test reads a fine's article, opens its expiry dialog and pays it, which ends with an
 * order recorded by the test server. The second test opens a fine that cannot be paid.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.CurrentFinesExpandableAdapter;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.FineInfoFragment;
import ru.lanmeno.shtrafy.ui.fragment.PayFineFragment;
import ru.lanmeno.shtrafy.ui.view.EditTextWithHint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fine's info with its KoAP article, reached from current fines, and paying it.
 */
public class FineInfoTest extends AppTestCase {

    @Test
    public void expiredFineShowsArticleAndExpiryAndPays() throws Exception {
        BaseSlidingFragmentActivity main = carWithFines();
        openFine(5002);
        assertEquals("ст. 12.12 ч. 1", text(R.id.koapTextView));
        assertEquals("Проезд на запрещающий сигнал светофора или жест регулировщика", text(R.id.articleTextView));

        tap(R.id.expiredButton);
        // The expiry notice is shown as a dialog fragment whose dialog is an AlertDialog, so its
        // title and message can be read.
        AlertDialog expired = (AlertDialog) dialog(main).getDialog();
        assertEquals("Срок оплаты истёк", shadowOf(expired).getTitle().toString());
        assertEquals("Срок оплаты штрафа со скидкой истёк.", shadowOf(expired).getMessage().toString());

        tap(R.id.payButton);
        // The payment screen replaces the content at once.
        assertTrue(content(main) instanceof PayFineFragment);
        // Its order reaches the server asynchronously, so the test waits until the server has
        // recorded an order id above 0.
        waitFor("the order for the fine", () -> mServer.getLastOrderId() > 0);
    }

    @Test
    public void unpayableFineShowsItsArticleTextAndNoPayButton() throws Exception {
        carWithFines();
        // 5003: no KoAP id, only the article's text; status 11 cannot be paid.
        openFine(5003);
        assertEquals("Неуплата административного штрафа в срок", text(R.id.koapTextView));
        assertEquals(View.GONE, view(R.id.articleTextView).getVisibility());
        assertEquals(View.GONE, view(R.id.payButton).getVisibility());
    }

    /** Adds the car А123ВС 77 with its licence on the check screen and waits for its five fines. */
    private BaseSlidingFragmentActivity carWithFines() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        type(R.id.autoNumberEditText, "А123ВС");
        ((EditTextWithHint) view(R.id.driverLicenseEditTextWithHint)).setText("77АВ123456");
        view(R.id.submitButton).performClick();
        waitFor("the car's fines", () -> content(main) instanceof CurrentFinesFragment
                && adapter().getChildrenCount(0) == 7);
        return main;
    }

    /** Expands the car and taps the fine's row. */
    private void openFine(int fineId) {
        ExpandableListView list = (ExpandableListView) view(R.id.currentFinesExpandableListView);
        // The group is expanded first, because a child of a collapsed group has no flat position.
        list.expandGroup(0);
        CurrentFinesExpandableAdapter adapter = adapter();
        int child = 0;
        // Children that are null cannot be fines and are stepped over until the requested id is
        // found.
        while (adapter.getChild(0, child) == null || adapter.getChild(0, child).getFineId() != fineId) {
            child++;
        }
        // The group and child are packed into one position, which is then turned into the row
        // index the ListView uses.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        ListAdapter rows = list.getAdapter();
        // A view is built for that row so performItemClick can reach the list's item click
        // listener with real arguments.
        list.performItemClick(rows.getView(position, null, list), position, rows.getItemId(position));
        idle();
        assertTrue(content(mMain) instanceof FineInfoFragment);
    }

    private CurrentFinesExpandableAdapter adapter() {
        return (CurrentFinesExpandableAdapter)
                ((ExpandableListView) view(R.id.currentFinesExpandableListView)).getExpandableListAdapter();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
