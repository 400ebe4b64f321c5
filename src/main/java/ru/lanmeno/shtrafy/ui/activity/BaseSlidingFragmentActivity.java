/*
 * Hosts the app's main screen: one fragment in the content frame and a menu fragment in a
 * right-side sliding panel behind it. onCreate picks the first content fragment from saved state,
 * stored requisites or a launch extra. Later navigation goes through switchContent, which either
 * clears the back stack for root fragments or pushes an entry named after the fragment it
 * replaces. onBackPressed and popBackStack use those entry names to unwind to a fragment's
 * declared root, or rebuild the root by reflection when it has no entry. Each start also fetches
 * server messages while online, shows them as dialogs and reports delivery back.
 */
package ru.lanmeno.shtrafy.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.helper.DialogHelper;
import ru.lanmeno.shtrafy.model.UserMessage;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.SimpleBaseListener;
import ru.lanmeno.shtrafy.network.api.user.UserMessagesDeliveredRequest;
import ru.lanmeno.shtrafy.network.api.user.UserMessagesRequest;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.fragment.BaseFragment;
import ru.lanmeno.shtrafy.ui.fragment.CheckFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.CurrentFinesFragment;
import ru.lanmeno.shtrafy.ui.fragment.LoginFragment;
import ru.lanmeno.shtrafy.ui.fragment.MenuFragment;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Acts as the application's root activity, managing the SlidingMenu and
 * switching views as required.
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    public final static String EXTRAS_KEY_CHECK_USER_MESSAGES = "EXTRAS_KEY_CHECK_USER_MESSAGES";

    /**
     * The one menu fragment created in onCreate; switchMenu restores it when the menu action is
     * pressed, and updateMenu moves its selected item.
     */
    private MenuFragment mMenuFragment;
    /**
     * Fragment now placed in the menu frame; only switchMenu sets it.
     */
    private BaseFragment mCurrentMenuFragment;
    private FragmentManager mSupportFragmentManager;

    private View mContentFrame;

    /**
     * Last messages request sent, kept so sendUserMessagesRequest can skip sending while it is
     * still pending.
     */
    private UserMessagesRequest mUserMessagesRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        // Need to set the behind content view before obtaining the sliding menu
        // and everything because of the way in which the SlidingMenu Library works
        setBehindContentView(R.layout.menu_frame);

        // Kept for its window token, which hideKeyboard needs.
        mContentFrame = findViewById(R.id.content_frame);
        mSupportFragmentManager = getSupportFragmentManager();
        // The listener runs after every push or pop, so the up button follows whatever fragment
        // the change left in the content frame.
        mSupportFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                Logger.debug(this, "onBackStackChanged, count = " + mSupportFragmentManager.getBackStackEntryCount());
                toggleHomeAsUpButtonVisibility();
            }
        });

        // Set up the main fragment according to the stored requisites
        BaseFragment newMainFragment;

        // A restored state already holds the shown fragment and its back stack, so it is kept.
        // Otherwise one or more stored requisites lead to current fines, or the login flag picks
        // login together with an error dialog. The default is the check-fines screen.
        if (savedInstanceState != null) {
            // The cast assumes the content frame only ever holds BaseFragment subclasses.
            newMainFragment = (BaseFragment) mSupportFragmentManager.findFragmentById(R.id.content_frame);
        } else if (DBHelper.getInstance().getRequisitesCount() > 0) {
            newMainFragment = CurrentFinesFragment.newInstance();
        } else if (getIntent().getBooleanExtra("EXTRAS_KEY_LOGIN_AFTER_START", false)) {
            newMainFragment = LoginFragment.newInstance();
            // The login screen is shown together with a token-error message dialog.
            DialogHelper.showMessageDialog(this,R.string.title_info,R.string.message_error_token_error);
        } else {
            newMainFragment = CheckFinesFragment.newInstance();
        }

        // Set up the default menu
        mMenuFragment = MenuFragment.newInstance();
        mCurrentMenuFragment = mMenuFragment;
        // A fresh MenuFragment is placed in the menu frame even on restore, replacing the restored
        // one.
        switchMenu(mCurrentMenuFragment);

        // Called directly because the initial replace below adds no back-stack entry, so the
        // back-stack listener does not fire for it.
        toggleHomeAsUpButtonVisibility(newMainFragment);

        // On restore the fragment manager reattaches the saved content fragment itself; replacing
        // here would drop it and its back stack.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = mSupportFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, newMainFragment);
            fragmentTransaction.commit();
        }

        // customize the SlidingMenu
        SlidingMenu slidingMenu = getSlidingMenu();

        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0f);
        // The menu slides in from the right, and TOUCHMODE_NONE keeps swipes on the content from
        // opening it, so only toggle() from the menu action does.
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBackgroundResource(R.drawable.background_slide_menu);
        // Closes the soft keyboard once the menu is open.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                hideKeyboard();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so each return to the app fetches messages again when online; an
        // offline start sends nothing.
        if (Utils.isOnline(this)) {
            sendUserMessagesRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The content fragment may have changed while paused, so the menu's highlighted item is
        // synced on every resume.
        BaseFragment mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mainFragment != null) {
            updateMenu(mainFragment);
        }
    }

    @Override
    protected void onDestroy() {
        // The messages requests carry this activity as their tag; their answers must not reach it
        // once it is gone.
        RequestManager.cancel(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_side, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_menu:
                // Puts mMenuFragment back only when the menu frame holds nothing or a fragment of
                // a class that mMenuFragment is not an instance of; toggle() then opens or closes
                // the panel.
                if (mCurrentMenuFragment == null || !mCurrentMenuFragment.getClass().isInstance(mMenuFragment)) {
                    switchMenu(mMenuFragment);
                }
                toggle();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Used by the back-stack listener; it reads whichever fragment the content frame holds after
     * the change.
     */
    private void toggleHomeAsUpButtonVisibility() {
        toggleHomeAsUpButtonVisibility((BaseFragment) mSupportFragmentManager.findFragmentById(R.id.content_frame));
    }

    /**
     * Each fragment decides through isHomeAsUpVisible whether the up arrow shows; a null fragment
     * or a missing action bar leaves the bar untouched.
     */
    private void toggleHomeAsUpButtonVisibility(BaseFragment mainFragment) {
        if (mainFragment != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                final boolean displayHomeAsUp = mainFragment.isHomeAsUpVisible();
                actionBar.setHomeButtonEnabled(displayHomeAsUp);
                actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);
            }
        }
    }

    /**
     * Looks for an entry whose name matches, ignoring case. switchContent names each entry after
     * the outgoing fragment's simple class name, so this tells whether popping can reach that
     * fragment. An empty stack gives false.
     */
    public boolean isInBackStack(String fragmentName) {
        boolean result = false;
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (backStackEntry != null && backStackEntry.getName().equalsIgnoreCase(fragmentName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Order of handling: the fragment tries first; if it declines and asks to return to its
        // root, the stack unwinds there; otherwise the default back behaviour runs.
        BaseFragment mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        boolean handled = false;
        if (mainFragment != null) {
            handled = mainFragment.onBackPressed();
            if (!handled && mainFragment.getRootFragmentName() != null && mainFragment.isReturnToRootByBackButton()) {
                if (isInBackStack(mainFragment.getRootFragmentName().getSimpleName())) {
                    // An inclusive pop also removes the root's own entry, which brings back the
                    // root itself. Example: A then B then C gives entries "A" and "B"; popping "A"
                    // inclusively shows A with an empty stack.
                    getSupportFragmentManager().popBackStack(mainFragment.getRootFragmentName().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                } else {
                    try {
                        // No entry exists, so the root class is built through its no-argument
                        // constructor and shown with switchContent; if that throws, the error is
                        // logged and the default back behaviour runs below.
                        switchContent((BaseFragment) mainFragment.getRootFragmentName().newInstance());
                        return;
                    } catch (Exception e) {
                        Logger.error(this, "onBackPressed: Cannot create root fragment!", e);
                    }
                }
            }
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    /**
     * Same unwinding as the back button, but without asking the fragment first or checking
     * isReturnToRootByBackButton; fragments without a root just pop one entry.
     */
    public void popBackStack() {
        BaseFragment mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (mainFragment != null && mainFragment.getRootFragmentName() != null) {
            if (isInBackStack(mainFragment.getRootFragmentName().getSimpleName())) {
                getSupportFragmentManager().popBackStack(mainFragment.getRootFragmentName().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                try {
                    switchContent((BaseFragment) mainFragment.getRootFragmentName().newInstance());
                } catch (Exception e) {
                    Logger.error(this, "popBackStack: Cannot create root fragment!", e);
                    // When the root cannot be built, back handling is left to onBackPressed, which
                    // lets the fragment handle it first.
                    onBackPressed();
                }
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void switchContent(BaseFragment newFragment) {
        Logger.debug(this, "switchContent: to " + newFragment.getClass().getSimpleName());
        hideKeyboard();
        BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment of the shown fragment's class, or a subclass, is not switched to; only the
        // menu panel is closed below.
        if (currentFragment != null && currentFragment.getClass().isInstance(newFragment)) {
            Logger.debug(this, "switchContent: Allready there.");
        } else {
            Logger.debug(this, "switchContent: adding new fragment...");
            // The tag names the outgoing fragment's class, and the same string names the
            // back-stack entry; isInBackStack and both root pops rely on this. An empty content
            // frame gives an empty tag.
            String fragmentTag = (currentFragment != null) ? currentFragment.getClass().getSimpleName() : "";
            FragmentTransaction ft = mSupportFragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, newFragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Root fragments start a fresh history: every entry is popped at once before the
            // replace is committed, and no new entry is added.
            if (newFragment.isRootFragment()) {
                Logger.debug(this, "Root fragment: Clearing back stack.");
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                ft.addToBackStack(fragmentTag);
            }
            ft.commit();
            // Set here directly because commit runs later, so the frame still holds the old
            // fragment now, and root switches add no entry for the listener.
            toggleHomeAsUpButtonVisibility(newFragment);
            updateMenu(newFragment);
        }
        // Always closes the menu panel, including when the switch was skipped.
        getSlidingMenu().showContent();
    }

    private void updateMenu(BaseFragment mainFragment) {
        // Fragments with FragmentId.NONE leave the menu's selection unchanged.
        if (mainFragment.getFragmentId() != BaseFragment.FragmentId.NONE) {
            mMenuFragment.selectCurrentMenuItem(mainFragment);
        }
    }

    public void switchMenu(BaseFragment newMenuFragment) {
        FragmentTransaction fragmentTransaction = mSupportFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.menu_frame, newMenuFragment);
        fragmentTransaction.commit();
        // Recorded at once although the commit runs later, so onOptionsItemSelected compares
        // against the intended menu.
        mCurrentMenuFragment = newMenuFragment;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the content frame's window token, with no extra flags.
        imm.hideSoftInputFromWindow(mContentFrame.getWindowToken(), 0);
    }

    private void sendUserMessagesRequest() {
        // Sends only when no request was made yet or the previous one is no longer pending, so
        // repeated starts during one fetch send no duplicates.
        if (mUserMessagesRequest == null || !mUserMessagesRequest.isPending()) {
            mUserMessagesRequest = new UserMessagesRequest(mUserMessagesRequestListener);
            mUserMessagesRequest.setTag(this);
            RequestManager.execute(mUserMessagesRequest);
        }
    }

    private void sendUserMessagesDeliveredRequest(List<UserMessage> deliveredMessages) {
        // No listener is given, so the outcome of the delivery report is not handled here.
        UserMessagesDeliveredRequest userMessagesDeliveredRequest = new UserMessagesDeliveredRequest(deliveredMessages, null);
        userMessagesDeliveredRequest.setTag(this);
        RequestManager.execute(userMessagesDeliveredRequest);
    }

    // /////////////////////////////////////////////////
    // Listeners

    private final SimpleBaseListener<List<UserMessage>> mUserMessagesRequestListener = new SimpleBaseListener<List<UserMessage>>() {


        @Override
        public void onResponse(List<UserMessage> response) {
            // Only dialog-type messages flagged isReportDelivery are reported; RATE_APP messages
            // never are.
            List<UserMessage> deliveredMessages = new ArrayList<UserMessage>();
            for (UserMessage userMessage : response) {
                // Null entries are skipped, and types not listed in the switch show nothing.
                if (userMessage != null) {
                    switch (userMessage.getMessageType()) {
                        case INFO:
                        case WARNING:
                        case ALERT:
                        case MODAL:
                            // All four types get the same untitled message dialog.
                            DialogHelper.showMessageDialog(BaseSlidingFragmentActivity.this, null, userMessage.getBody());
                            if (userMessage.isReportDelivery()) {
                                deliveredMessages.add(userMessage);
                            }
                            break;
                        case RATE_APP:
                            DialogHelper.showQuestionDialog(BaseSlidingFragmentActivity.this, 0, null, userMessage.getBody(),
                                    getString(R.string.label_button_go),
                                    getString(R.string.label_button_close),
                                    new OnDialogListener() {
                                        @Override
                                        public void onPositiveButtonClick(int dialogId) {
                                            // Opens the store page for this app's own package via
                                            // an ACTION_VIEW intent.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                        }

                                        @Override
                                        public void onNegativeButtonClick(int dialogId) {
                                        }
                                    });
                            break;
                    }
                }
            }
            // One batched request reports every collected message; none is sent when nothing
            // qualifies.
            if (deliveredMessages.size() > 0) {
                sendUserMessagesDeliveredRequest(deliveredMessages);
            }
        }

        @Override
        public void onServerError(VolleyError error) {
        }
    };
}
