/*
 * Covers the help screen. Its FAQ panels must expand when tapped. A question must go to the server
 * only when the email is valid, after which the question field clears and the name stays. The
 * second test inflates an ExpandablePanel on its own and measures it three times. It checks that
 * the panel reports its collapsed starting state to its listener exactly once.
 */
package ru.lanmeno.shtrafy.ui;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.ui.dialog.MessageDialogFragment;
import ru.lanmeno.shtrafy.ui.view.ExpandablePanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Help, its FAQ panels and a question sent to the service. */
public class HelpTest extends AppTestCase {

    @Test
    public void faqPanelsExpandAndQuestionIsSent() throws Exception {
        startApp();
        chooseFromMenu(R.string.label_menu_help);
        List<String> messages = new ArrayList<>();
        ViewGroup panels = (ViewGroup) view(R.id.expandablesContainer);
        // The help layout holds four FAQ panels.
        assertEquals(4, panels.getChildCount());
        assertTrue(texts(panels).contains("Когда оплата дойдёт до ГИБДД?"));
        ExpandablePanel faq = (ExpandablePanel) panels.getChildAt(1);
        View answer = faq.findViewById(R.id.contentTextView);
        // A collapsed panel's answer has height 0.
        assertEquals(0, answer.getHeight());
        faq.findViewById(R.id.titleTextView).performClick();
        // Running the main looper one second ahead lets the expand animation finish before its
        // height is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(faq.isExpanded());
        assertTrue(answer.getHeight() > 0);

        type(R.id.nameEditText, "Иван");
        type(R.id.questionEditText, "Где квитанция?");
        // The first email is incomplete and must give the input error. The second is valid and
        // must give the sent message.
        for (String email : new String[]{"ivan@", "ivan@example.ru"}) {
            type(R.id.emailEditText, email);
            view(R.id.sendQuestionButton).performClick();
            waitFor("an answer", () -> dialog(mMain) instanceof MessageDialogFragment);
            AlertDialog alert = (AlertDialog) dialog(mMain).getDialog();
            messages.add(String.valueOf(shadowOf(alert).getMessage()));
            // Pressing OK and idling removes the dialog, so the next wait sees a new dialog and
            // not the old one.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(Arrays.asList(mMain.getString(R.string.message_error_incorrect_input),
                mMain.getString(R.string.message_questions_sent)), messages);
        // Only one question reached the server; the submit with the invalid email sent nothing.
        assertEquals(1, mServer.getQuestions().size());
        assertEquals("Где квитанция?", mServer.getQuestions().get(0).get("question"));
        // After sending, the question field is cleared while the name is kept.
        assertEquals("", ((EditText) view(R.id.questionEditText)).getText().toString());
        assertEquals("Иван", ((EditText) view(R.id.nameEditText)).getText().toString());
    }

    /** The panel reports its initial state to the listener once, not on every measure. */
    @Test
    public void panelReportsInitialStateOnce() {
        // Inflated with no parent, the panel belongs to no activity, so only the measures below
        // drive it.
        ExpandablePanel panel = (ExpandablePanel) LayoutInflater.from(mApp).inflate(R.layout.scroll_item_expandable_faq, null);
        int[] calls = new int[2];
        panel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
            public void onExpand(View handle, View content) {
                calls[0]++;
            }

            public void onCollapse(View handle, View content) {
                calls[1]++;
            }
        });
        for (int i = 0; i < 3; i++) {
            // An exact width of 480 and an unspecified height make the measure pass repeat; three
            // passes test that the report happens only once.
            panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        }
        // The panel starts collapsed, so it reports one collapse and no expand.
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }
}
