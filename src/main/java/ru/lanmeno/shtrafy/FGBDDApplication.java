/*
 * Keeps the process-wide application instance and sets up the database helper and request manager
 * at start. logout empties the stored session, the settings, the user data and the database
 * tables, then relaunches the splash on a fresh task.
 */
package ru.lanmeno.shtrafy;

import android.app.Application;
import android.content.Intent;

import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.SettingsTable;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.ui.activity.SplashActivity;

public class FGBDDApplication extends Application {

    /**
     * Set in onCreate and read through getInstance by Constants.getBaseUrl and the tables, so any
     * call before onCreate gets null.
     */
    private static FGBDDApplication mInstance;

    public static FGBDDApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the two init calls, so anything they run can already reach getInstance.
        mInstance = this;
        DBHelper.init(this);
        RequestManager.init(this);
    }

    /**
     * Drops the session and the user's data, then starts again. Called from a network thread on
     * error 102, so it touches no views.
     *
     * @param loginAfterStart true for a forced logout: the login screen opens after the restart
     */
    public synchronized void logout(boolean loginAfterStart) {
        AuthorizeTable.getInstance().clear();
        SettingsTable.getInstance().clear();
        UserTable.getInstance().setUserViewResponseData(null);
        DBHelper.getInstance().removeLinkedRequisites();
        DBHelper.getInstance().removeFines();
        DBHelper.getInstance().removeSubscriptions();
        // The restart comes after every store is emptied, so the new start-up chain finds no old
        // session.
        restartApplication(loginAfterStart);
    }

    /**
     * Starts the splash on a fresh task, which runs the start-up chain again. The extra reaches the
     * main activity, as the splash forwards its extras.
     */
    public void restartApplication(boolean loginAfterStart) {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed to start an activity from an application context. CLEAR_TASK removes
        // the old activities, so no screen from before the logout stays in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRAS_KEY_LOGIN_AFTER_START", loginAfterStart);
        startActivity(intent);
    }
}
