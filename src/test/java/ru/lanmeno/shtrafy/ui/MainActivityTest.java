/*
 * Covers the main activity's sliding menu and its navigation. openMenu returns the texts of the
 * menu rows and tapMenuRow taps one by its label. upShown reads whether the action bar shows the
 * up arrow. One test checks an anonymous user's menu and that back from Help closes the app. The
 * other logs in and checks the counts beside the menu items. It then follows a fine through
 * re-creation, back and up, checking which screen and up arrow show at each step.
 */
package ru.lanmeno.shtrafy.ui;

import android.widget.ExpandableListView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.FineInfoFragment;
import ru.lanmeno.shtrafy.ui.fragment.HelpFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main activity's side menu, screen switching, back and up navigation.
 */
public class MainActivityTest extends AppTestCase {

    @Test
    public void menuOpensFromActionBarAndSwitchesScreens() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // Opening the menu also makes it visible, which the next line checks.
        List<String> rows = openMenu();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        assertTrue(rows.containsAll(Arrays.asList("Проверить штрафы", "Профиль", "Помощь", "Вход")));
        // An anonymous user has no cars, no fines and nothing to log out of, so those rows are
        // absent.
        assertFalse(rows.contains("Мои автомобили") || rows.contains("Текущие штрафы") || rows.contains("Выход"));

        tapMenuRow("Помощь");
        assertTrue(content(main) instanceof HelpFragment);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        // Help is a root screen, so no up arrow is shown.
        assertFalse(upShown(main));

        // Help is a root screen: it leaves nothing to go back to, so Back leaves the app.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInMenuCountsAndBackUpFromFineInfo() throws Exception {
        BaseSlidingFragmentActivity main = startApp();
        login();

        List<String> rows = openMenu();
        int autos = rows.indexOf("Мои автомобили");
        int fines = rows.indexOf("Текущие штрафы");
        // Each count is the row right after its label: one stored car, and the number of unpaid
        // fines in the database.
        assertEquals("1", rows.get(autos + 1));
        assertEquals(String.valueOf(DBHelper.getInstance().getNotPayedFinesCount()), rows.get(fines + 1));
        assertTrue(DBHelper.getInstance().getNotPayedFinesCount() > 0);
        assertTrue(rows.contains("Выход") && !rows.contains("Вход"));
        // The action-bar menu item toggles the already open menu closed.
        shadowOf(main).clickMenuItem(R.id.action_menu);
        assertFalse(main.getSlidingMenu().isMenuShowing());

        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.currentFinesExpandableListView);
        list.expandGroup(0);
        int fine = 0;
        // The adapter reports headers as not selectable, so the first selectable child is the
        // first fine.
        while (!list.getExpandableListAdapter().isChildSelectable(0, fine)) {
            fine++;  // the rows above the first fine are headers, not tappable
        }
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, fine));
        list.performItemClick(null, position, 0);
        idle();
        assertTrue(content(main) instanceof FineInfoFragment);
        assertTrue(upShown(main));

        // Re-created, as on rotation, the activity keeps the fine and its back stack.
        mController.recreate();
        // recreate builds a new activity instance; both main and mMain are updated so the helpers
        // read the new one.
        main = mMain = mController.get();
        idle();
        assertTrue(content(main) instanceof FineInfoFragment);

        // Back from a fine returns to the list it came from, kept on the back stack.
        main.onBackPressed();
        idle();
        assertTrue(content(main) instanceof CurrentFinesFragment);
        // Back pops the fine's entry, which leaves an empty back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(upShown(main));

        // Up on the fines list opens the check screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(content(main) instanceof CheckFinesFragment);
        // The check screen is a root screen, so its up arrow is hidden again.
        assertFalse(upShown(main));
    }

    private static boolean upShown(BaseSlidingFragmentActivity main) {
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
