package ru.lanmeno.shtrafy.ui;

import android.app.*;
import android.content.*;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.*;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.ui.activity.*;
import ru.lanmeno.shtrafy.ui.dialog.*;
import ru.lanmeno.shtrafy.ui.fragment.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login, then the profile. */
public class AccountTest extends AppTestCase {

    @Test
    public void loginLoadsUsersCarsAndFines() throws Exception {
        startApp();
        login();
        waitFor("the user's fines", () -> content(mMain) instanceof CurrentFinesFragment
                && DBHelper.getInstance().getNotPayedFinesCount() > 0 && texts(content(mMain).getView()).contains("А123ВС"));
        assertTrue(UserTable.getInstance().isUserActive());
        assertEquals(41, DBHelper.getInstance().getRequisites().get(0).getRequisiteId());
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, String.valueOf(log.msg).contains("secret1"));
        }
    }

    /** Bad input is refused before any request; a wrong password shows the server's error. */
    @Test
    public void loginRefusesBadInputAndWrongPassword() throws Exception {
        startApp();
        int anonymous = AuthorizeTable.getInstance().getUserId();
        chooseFromMenu(R.string.label_menu_login);
        for (String[] input : new String[][]{{"driver@", "secret1"}, {"driver@example.ru", "12345"}}) {
            type(R.id.emailEditText, input[0]);
            type(R.id.passwordEditText, input[1]);
            tap(R.id.loginButton);
            answer(MessageDialogFragment.class, R.string.label_error_login_pass_input);
        }
        type(R.id.passwordEditText, "secret2");
        tap(R.id.loginButton);
        waitFor("the error", () -> dialog(mMain) instanceof MessageDialogFragment);
        assertEquals("Неверный адрес электронной почты или пароль", shadowOf((AlertDialog) dialog(mMain).getDialog()).getMessage());
        assertEquals(anonymous, AuthorizeTable.getInstance().getUserId());
        assertFalse(UserTable.getInstance().isUserActive());
    }

    @Test
    public void profileRegistersChangesPhoneAndDeletesAccount() throws Exception {
        startApp();
        register();
        type(R.id.phoneEditText, "79161112233");
        tap(R.id.saveButton);
        answer(MessageDialogFragment.class, R.string.message_info_profile_updated);
        assertEquals("7 (916) 111-22-33", UserTable.getInstance().getPhoneNumber());

        ((BaseFragment) content(mMain)).onOptionsItemSelected(new ActionMenuItem(mMain, 0, 1000, 0, 0, ""));
        answer(QuestionDialogFragment.class, R.string.message_question_profile_delete);
        waitFor("the restart", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent restart = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.getBooleanExtra("EXTRAS_KEY_LOGIN_AFTER_START", true));
        assertFalse(UserTable.getInstance().isUserActive());
        assertTrue(AuthorizeTable.getInstance().isTokenExpired());
    }

    /** A password the server refuses marks its own field: old_password the old one, new_password the new one. */
    @Test
    public void refusedPasswordMarksItsField() throws Exception {
        startApp();
        register();
        type(R.id.oldPasswordEditText, "wrong11");
        type(R.id.newPasswordEditText, "secret2");
        tap(R.id.saveButton);
        answer(MessageDialogFragment.class, R.string.message_error_incorrect_old_password);
        assertEquals(R.drawable.input_light_error, background(R.id.oldPasswordEditText));

        // The server trims the control character away and finds the rest too short.
        type(R.id.oldPasswordEditText, "secret9");
        type(R.id.newPasswordEditText, "\u0007abcde");
        tap(R.id.saveButton);
        answer(MessageDialogFragment.class, R.string.message_error_incorrect_password);
        assertEquals(R.drawable.input_light_error, background(R.id.newPasswordEditText));
    }

    private void register() throws Exception {
        chooseFromMenu(R.string.label_menu_profile);
        type(R.id.emailEditText, "new@example.ru");
        type(R.id.setPasswordEditText, "secret9");
        tap(R.id.saveButton);
        answer(MessageDialogFragment.class, R.string.message_info_profile_activated);
        assertEquals("new@example.ru", UserTable.getInstance().getEmail());
        assertTrue(UserTable.getInstance().isUserActive());
    }

    private int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }
}
