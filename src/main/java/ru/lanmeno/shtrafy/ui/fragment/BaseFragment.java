/*
 * Serves as the base for screens hosted by BaseSlidingFragmentActivity. It opens a Flurry session
 * in onStart and closes it in onStop, and logs an event on resume when a subclass supplies a name.
 * A single progress dialog is shared through a use count: showProgressDialog adds it on the first
 * use and hideProgressDialog removes it when the last use ends. RequestListener drives both from
 * network request callbacks. The other dialog helpers pick a title and delegate to DialogHelper,
 * while the navigation flags are only stored here for other code to read.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.datatable.APIErrorsTable;
import ru.lanmeno.shtrafy.helper.DialogHelper;
import ru.lanmeno.shtrafy.network.BaseListener;
import ru.lanmeno.shtrafy.ui.activity.BaseSlidingFragmentActivity;
import ru.lanmeno.shtrafy.ui.dialog.OnDialogListener;
import ru.lanmeno.shtrafy.ui.dialog.ProgressDialogFragment;

public class BaseFragment extends SherlockFragment {

    // ------------------------------------------------------------------------------------------
    // Enums

    public enum FragmentId {
        NONE,
        CHECK_FINES,
        MY_AUTOS,
        CURRENT_FINES,
        PAYED_FINES,
        PROFILE,
        HELP,
        LOGIN;
    }

    // ------------------------------------------------------------------------------------------
    // Private fields

    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Defaults to visible until setSlideMenuVisible(false) is called.
     */
    private boolean mIsSlideMenuVisible = true;

    private boolean mIsRootFragment = false;                    // пометка фрагмента как корневого для стека возвратов

    private boolean mIsReturnToRootByBackButton = false;        // по нажатию на кнопку "Назад" возвращаться к корневому фрагменту

    private boolean mIsHomeAsUpVisible = false;                 // показывать ли иконку "На главый экран" в actionbar

    private Class<?> mRootFragmentName = null;                   // имя фрагмента, который помечает текущий фрагмент как корневой

    /**
     * NONE until setFragmentId assigns one of the screen ids.
     */
    private FragmentId mFragmentId = FragmentId.NONE;

    // ------------------------------------------------------------------------------------------
    // Public methods

    public BaseFragment() {
    }

    /**
     * The cast assumes the host is a BaseSlidingFragmentActivity; any other host throws
     * ClassCastException here.
     */
    public BaseSlidingFragmentActivity getBaseActivity() {
        return (BaseSlidingFragmentActivity) super.getSherlockActivity();
    }

    // ------------------------------------------------------------------------------------------
    // Getters & Setters

    public boolean isSlideMenuVisible() {
        return mIsSlideMenuVisible;
    }

    public void setSlideMenuVisible(boolean isSlideMenuVisible) {
        mIsSlideMenuVisible = isSlideMenuVisible;
    }

    public FragmentId getFragmentId() {
        return mFragmentId;
    }

    public void setFragmentId(FragmentId fragmentId) {
        mFragmentId = fragmentId;
    }

    public Class<?> getRootFragmentName() {
        return mRootFragmentName;
    }

    public void setRootFragmentName(Class<?> rootFragmentName) {
        mRootFragmentName = rootFragmentName;
    }

    public boolean isRootFragment() {
        return mIsRootFragment;
    }

    public void setRootFragment(boolean isRootFragment) {
        mIsRootFragment = isRootFragment;
    }

    public boolean isReturnToRootByBackButton() {
        return mIsReturnToRootByBackButton;
    }

    public void setReturnToRootByBackButton(boolean isReturnToRootByBackButton) {
        mIsReturnToRootByBackButton = isReturnToRootByBackButton;
    }

    public boolean isHomeAsUpVisible() {
        return mIsHomeAsUpVisible;
    }

    public void setHomeAsUpVisible(boolean isHomeAsUpVisible) {
        mIsHomeAsUpVisible = isHomeAsUpVisible;
    }

    // ------------------------------------------------------------------------------------------
    // Overrided methods

    @Override
    public void onStart() {
        super.onStart();

        // A session is opened on every start and closed in onStop, so the two calls stay paired
        // through the fragment's visible lifetime.
        FlurryAgent.onStartSession(getActivity(), getString(R.string.API_KEY_FLURRY));
    }

    @Override
    public void onResume() {
        super.onResume();

        // getFragmentFlurryName returns null here, so no event is logged unless a subclass
        // overrides it.
        if (getFragmentFlurryName() != null) {
            FlurryAgent.logEvent(getFragmentFlurryName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releases one use of the progress dialog; if other requests still hold it, the count
        // stays above zero and the dialog stays shown.
        hideProgressDialog();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The action bar home button acts as the activity's back press and consumes the event.
            case android.R.id.home:
                getBaseActivity().onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // ------------------------------------------------------------------------------------------
    // BaseFragment callbacks

    public boolean onBackPressed() {
        // Returns false and does nothing by default; an override can return true after handling
        // back itself.
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Show dialogs

    protected void showProgressDialog() {
        showProgressDialog(R.string.message_loading);
    }

    protected void showProgressDialog(int messageResId) {
        // A different message gets a new instance only when no dialog is in use. A dialog still
        // in use is reused with its message, so its count covers this request too.
        if (mProgressDialogFragment == null || (!mProgressDialogFragment.isUsed()
                && mProgressDialogFragment.getMessageResId() != messageResId)) {
            mProgressDialogFragment = ProgressDialogFragment.newInstance(messageResId);
        }

        // Only the first use adds the fragment; later calls just raise the count. Example: two
        // shows add it once with count 2, the first hide drops it to 1 and keeps it, and the
        // second reaches 0 and removes it.
        if (!mProgressDialogFragment.isUsed()) {
            // commitAllowingStateLoss lets this run after the activity has saved its state without
            // throwing, at the price of the change being lost if that state is restored.
            getFragmentManager().beginTransaction().add(mProgressDialogFragment, null).commitAllowingStateLoss();
        }
        mProgressDialogFragment.setUsed(true);
    }

    protected void hideProgressDialog() {
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.setUsed(false);
            if (!mProgressDialogFragment.isUsed()) {
                // The reference is kept after removal, so a later show with the same message
                // re-adds this same instance.
                getFragmentManager().beginTransaction().remove(mProgressDialogFragment).commitAllowingStateLoss();
            }
        }
    }

    protected void showMessageDialog(String message) {
        // The one-argument form uses the info title and no listener.
        DialogHelper.showMessageDialog(getSherlockActivity(), getString(R.string.title_info), message);
    }

    protected void showMessageDialog(String title, String message) {
        DialogHelper.showMessageDialog(getSherlockActivity(), title, message);
    }

    protected void showMessageDialog(int dialogId, String message, OnDialogListener listener) {
        DialogHelper.showMessageDialog(getSherlockActivity(), dialogId, getString(R.string.title_info), message, listener);
    }

    protected void showRetryDialog(int dialogId, String message, OnDialogListener listener) {
        DialogHelper.showRetryDialog(getSherlockActivity(), dialogId, getString(R.string.title_warning), message, listener);
    }

    protected void showQuestionDialog(int dialogId, String message, OnDialogListener listener) {
        DialogHelper.showQuestionDialog(getSherlockActivity(), dialogId, getString(R.string.title_warning), message, listener);
    }

    /**
     * An error dialog is a message dialog that differs only by the warning title.
     */
    protected void showErrorDialog(String message) {
        DialogHelper.showMessageDialog(getSherlockActivity(), getString(R.string.title_warning), message);
    }

    protected void showErrorDialog(int dialogId, String message, OnDialogListener listener) {
        DialogHelper.showMessageDialog(getSherlockActivity(), dialogId, getString(R.string.title_warning), message, listener);
    }

    // ------------------------------------------------------------------------------------------
    // Overridable methods

    public String getFragmentFlurryName() {
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Inner classes

    protected abstract class RequestListener<T> implements BaseListener<T> {

        /**
         * Every started request adds one progress use and every finished request releases one, so
         * each request must report finished once for the dialog to close.
         */
        @Override
        public void onRequestStarted() {
            showProgressDialog();
        }

        @Override
        public void onRequestFinished() {
            hideProgressDialog();
        }

        @Override
        public void onServerError(VolleyError volleyError) {
            // APIErrorsTable turns the Volley error into the text shown.
            showErrorDialog(APIErrorsTable.getLocalizedErrorMessage(volleyError));
        }

        @Override
        public void onRequestCanceled() {
            // This shows the network error text but does not release the progress use; only
            // onRequestFinished does that.
            showErrorDialog(getString(R.string.message_error_network_error));
        }

    }

}
