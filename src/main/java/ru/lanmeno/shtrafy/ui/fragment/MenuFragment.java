/*
 * Builds the side menu list, whose entries depend on whether the user is logged in and on counts
 * read from DBHelper. The MenuItem objects are created once in onActivityCreated and reused;
 * updateMenuItems clears and refills the shared list, then notifies the adapter. While resumed,
 * local broadcasts "ACTION_DB_UPDATE" and "ACTION_USER_TABLE_UPDATE" trigger that rebuild. A tap
 * switches the activity content to the matching fragment, or for logout asks for confirmation. A
 * positive answer sends the logout request, and a logged-out response calls the application
 * logout. selectCurrentMenuItem lets callers highlight the entry for the fragment being shown.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.lanmeno.shtrafy.FGBDDApplication;
import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.MenuAdapter;
import ru.lanmeno.shtrafy.datatable.UserTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.menu.MenuItem;
import ru.lanmeno.shtrafy.model.network.response.user.UserLogoutResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.user.UserLogoutRequest;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.util.Logger;

public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnDialogListener {

    /**
     * Passed to showQuestionDialog and matched again in both dialog callbacks to recognise the
     * logout question.
     */
    private static final int DIALOG_ID_LOGOUT = 100;

    private static final Object REQUEST_TAG = new Object();

    private ListView mMenuListView;
    private MenuAdapter mMenuAdapter;
    /**
     * The same list instance backs mMenuAdapter, so updateMenuItems changes it in place rather
     * than building a new adapter.
     */
    private List<MenuItem> mMenuItems;

    /**
     * Created once and reused on every rebuild, so counts and selection flags stay on these
     * objects even while an item is left out of the list.
     */
    private MenuItem mCheckFinesMenuItem;
    private MenuItem mAutosMenuItem;
    private MenuItem mCurrentFinesMenuItem;
    private MenuItem mPayedFinesMenuItem;
    private MenuItem mProfileMenuItem;
    private MenuItem mHelpMenuItem;
    private MenuItem mDivider;
    private MenuItem mLogoutMenuItem;
    private MenuItem mLoginMenuItem;

    /**
     * Menu items update receiver.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(this, "onReceive: action=" + intent.getAction());
            // Both known actions lead to the same full rebuild; the filters registered in onResume
            // deliver only these two actions, since intent filter action matching is exact.
            if (intent.getAction().equalsIgnoreCase("ACTION_DB_UPDATE")) {
                updateMenuItems();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_USER_TABLE_UPDATE")) {
                updateMenuItems();
            } else {
                Logger.warn(this, "onReceive: Unknown action=" + intent.getAction());
            }
        }
    };

    /**
     * Logout request listener.
     */
    private RequestListener<UserLogoutResponseData> mUserLogoutRequestListener = new RequestListener<UserLogoutResponseData>() {
        // Only a response with isLoggedOut() true logs the user out locally; any other answer
        // leaves the app state unchanged.
        @Override
        public void onResponse(UserLogoutResponseData response) {
            if (response.isLoggedOut()) {
                // Logout user
                FGBDDApplication.getInstance().logout(false);
            }
        }
    };


    /**
     * Unlike the content fragments, no fragment id or root flag is set here.
     */
    public static MenuFragment newInstance() {

        MenuFragment f = new MenuFragment();
        f.setRetainInstance(true);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // Initialize views
        mMenuListView = (ListView) view.findViewById(R.id.menuListView);

        return view;

    }

    /**
     * The items are built here, after onCreateView has set mMenuListView, because they need
     * getString and getActivity. The adapter must be attached before updateMenuItems notifies it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize check fines menu item
        mCheckFinesMenuItem = new MenuItem(MenuItem.MenuItemIds.CHECK_FINES, getString(R.string.label_menu_check_fines));
        mCheckFinesMenuItem.setShowArrow(false);

        // Initialize autos menu item
        mAutosMenuItem = new MenuItem(MenuItem.MenuItemIds.MY_AUTOS, getString(R.string.label_menu_my_autos), 0, true);

        // Initialize current fines menu item
        mCurrentFinesMenuItem = new MenuItem(MenuItem.MenuItemIds.CURRENT_FINES, getString(R.string.label_menu_current_fines), 0, true);

        // Initialize payed fines menu item
        mPayedFinesMenuItem = new MenuItem(MenuItem.MenuItemIds.PAYED_FINES, getString(R.string.label_menu_payed_fines), 0, true);

        // Initialize profile menu item
        mProfileMenuItem = new MenuItem(MenuItem.MenuItemIds.PROFILE, getString(R.string.label_menu_profile));

        // Initialize help menu item
        mHelpMenuItem = new MenuItem(MenuItem.MenuItemIds.HELP, getString(R.string.label_menu_help));

        // Initialize divider
        mDivider = new MenuItem(MenuItem.MenuItemIds.DIVIDER);
        // The divider is the only item marked not selectable.
        mDivider.setSelectable(false);

        // Initialize login menu item
        mLoginMenuItem = new MenuItem(MenuItem.MenuItemIds.LOGIN, getString(R.string.label_menu_login));

        // Initialize logout menu item
        mLogoutMenuItem = new MenuItem(MenuItem.MenuItemIds.LOGOUT, getString(R.string.label_menu_logout));

        // Initialize menu adapter
        mMenuItems = new ArrayList<MenuItem>();
        mMenuAdapter = new MenuAdapter(getActivity(), R.layout.list_item_menu, mMenuItems);
        mMenuListView.setAdapter(mMenuAdapter);
        mMenuListView.setOnItemClickListener(this);

        // Update menu items
        updateMenuItems();

    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("ACTION_DB_UPDATE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("ACTION_USER_TABLE_UPDATE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Casts the host to BaseSlidingFragmentActivity, so this fragment assumes that activity type
     * as its host.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get activity
        final BaseSlidingFragmentActivity baseActivity = (BaseSlidingFragmentActivity) getActivity();
        if (baseActivity == null) {
            Logger.warn(this, "Base activity not found!");
        } else {
            final MenuItem menuItem = mMenuAdapter.getItem(position);
            if (menuItem == null) {
                Logger.warn(this, "Menu item not found in position: " + position);
            } else {
                // Select menu item
                mMenuAdapter.setSelected(position);

                switch (menuItem.getId()) {
                    case CHECK_FINES:
                        baseActivity.switchContent(CheckFinesFragment.newInstance());
                        break;

                    case MY_AUTOS:
                        baseActivity.switchContent(MyAutosFragment.newInstance());
                        break;

                    case CURRENT_FINES:
                        baseActivity.switchContent(CurrentFinesFragment.newInstance());
                        break;

                    case PAYED_FINES:
                        baseActivity.switchContent(PayedFinesFragment.newInstance());
                        break;

                    case PROFILE:
                        baseActivity.switchContent(ProfileFragment.newInstance());
                        break;

                    case HELP:
                        baseActivity.switchContent(HelpFragment.newInstance());
                        break;

                    case LOGIN:
                        baseActivity.switchContent(LoginFragment.newInstance());
                        break;

                    case LOGOUT:
                        // No request is sent here; logout waits for onPositiveButtonClick with
                        // DIALOG_ID_LOGOUT.
                        showQuestionDialog(DIALOG_ID_LOGOUT, getString(R.string.message_question_logout), this);
                        break;

                    case DIVIDER:
                        // No action
                        break;

                    default:
                        Logger.warn(this, "Unknown menu item id: " + id);
                        break;
                }
            }
        }
    }

    /**
     * Send logout request.
     */
    private void sendUserLogoutRequest() {
        UserLogoutRequest userLogoutRequest = new UserLogoutRequest(mUserLogoutRequestListener);
        userLogoutRequest.setTag(REQUEST_TAG);
        RequestManager.execute(userLogoutRequest);
    }

    /**
     * Reload menu data.
     */
    private void updateMenuItems() {
        // Get is user active
        boolean isUserLoggedIn = UserTable.getInstance().isUserActive();

        // Clear menu items
        mMenuItems.clear();

        // Add check fines menu item
        mMenuItems.add(mCheckFinesMenuItem);

        // Get requisites count
        int autosCount = (int) DBHelper.getInstance().getRequisitesCount();

        // Add autos menu item if user is logged in or has at least one requisite
        if (isUserLoggedIn || autosCount > 0) {
            mAutosMenuItem.setCount(autosCount);
            mMenuItems.add(mAutosMenuItem);

            // Add current fines menu item
            int currentFinesCount = DBHelper.getInstance().getNotPayedFinesCount();
            mCurrentFinesMenuItem.setCount(currentFinesCount);
            mMenuItems.add(mCurrentFinesMenuItem);
        }

        // Get payed fines count
        int payedFinesCount = DBHelper.getInstance().getPayedFinesCount();
        // The payed-fines entry is shown only for a non-zero count; the autos and current-fines
        // entries instead depend on login state or requisites.
        if (payedFinesCount != 0) {
            // Add payed fines menu item
            mPayedFinesMenuItem.setCount(payedFinesCount);
            mMenuItems.add(mPayedFinesMenuItem);
        }

        // Add profile and help
        mMenuItems.add(mProfileMenuItem);
        mMenuItems.add(mHelpMenuItem);

        // Add divider
        mMenuItems.add(mDivider);

        // Add login/logout menu item
        mMenuItems.add(isUserLoggedIn ? mLogoutMenuItem : mLoginMenuItem);

        // Notify adapter data changed
        mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every selection, then flags the item whose id matches the fragment's FragmentId. A
     * null fragment changes nothing. For ids not listed, the method returns before
     * notifyDataSetChanged. Because selection is stored on the reused item objects, an entry not
     * currently in the list can still be flagged.
     */
    public void selectCurrentMenuItem(BaseFragment currentFragment) {
        if (currentFragment != null) {
            // Unselect all
            mMenuAdapter.unselectAll();

            // Select by fragment id
            switch (currentFragment.getFragmentId()) {
                case CHECK_FINES:
                    mCheckFinesMenuItem.setSelected(true);
                    break;

                case MY_AUTOS:
                    mAutosMenuItem.setSelected(true);
                    break;

                case CURRENT_FINES:
                    mCurrentFinesMenuItem.setSelected(true);
                    break;

                case PAYED_FINES:
                    mPayedFinesMenuItem.setSelected(true);
                    break;

                case PROFILE:
                    mProfileMenuItem.setSelected(true);
                    break;

                case HELP:
                    mHelpMenuItem.setSelected(true);
                    break;

                case LOGIN:
                    mLoginMenuItem.setSelected(true);
                    break;

                default:
                    return;
            }
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the logout dialog is handled; its confirmation starts the server logout.
     */
    @Override
    public void onPositiveButtonClick(int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_LOGOUT:
                sendUserLogoutRequest();
                break;

            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int dialogId) {
        // Declining logout needs no action; the dialog simply closes.
        switch (dialogId) {
            case DIALOG_ID_LOGOUT:
                // Nothing
                break;

            default:
                Logger.warn(this, "Unknown dialog id: " + dialogId);
                break;
        }
    }
}
