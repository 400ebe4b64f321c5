/*
 * Shows the user's saved requisites (vehicles and drivers) as groups of an expandable list, with
 * each group's fines as children, all read from the local database. It can also refresh them from
 * the server. A refresh fetches the user's requisites, stores them, and places them in mQueue.
 * checkNextRequisite then takes them one at a time: a requisite without a server id is registered
 * first, and then its fines are fetched or checked. Each response handler writes to the database
 * and calls checkNextRequisite again. When the queue is empty it broadcasts ACTION_DB_UPDATE, and
 * this fragment's own receiver reloads the adapter from the database and reopens the priority
 * group. The listeners read their bulk and check flags from the extras of the latest request of
 * their type, kept in the m...Request fields.
 */
package ru.lanmeno.shtrafy.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.lanmeno.shtrafy.R;
import ru.lanmeno.shtrafy.adapter.CurrentFinesExpandableAdapter;
import ru.lanmeno.shtrafy.datatable.AuthorizeTable;
import ru.lanmeno.shtrafy.datatable.SettingsTable;
import ru.lanmeno.shtrafy.datatable.StaticUpdatesTable;
import ru.lanmeno.shtrafy.datatable.VariablesTable;
import ru.lanmeno.shtrafy.db.DBHelper;
import ru.lanmeno.shtrafy.model.Fine;
import ru.lanmeno.shtrafy.model.Oferta;
import ru.lanmeno.shtrafy.model.Requisite;
import ru.lanmeno.shtrafy.model.network.response.APIServerError;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsFinesResponseData;
import ru.lanmeno.shtrafy.model.network.response.reqs.ReqsNewResponseData;
import ru.lanmeno.shtrafy.network.RequestManager;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsFinesCheckRequest;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsFinesRequest;
import ru.lanmeno.shtrafy.network.api.reqs.ReqsNewRequest;
import ru.lanmeno.shtrafy.network.api.user.UserReqsRequest;
import ru.lanmeno.shtrafy.ui.activity.OfertaActivity;
import ru.lanmeno.shtrafy.util.Logger;
import ru.lanmeno.shtrafy.util.Utils;

/**
 * Показывает список всех зарегитрированных авто и водителей и  штрафов связанных с ними.
 */
public class CurrentFinesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Menu item id for the refresh action; onCreateOptionsMenu adds it and onOptionsItemSelected
     * matches it.
     */
    private static final int MENU_ITEM_ID_REFRESH = 1000;

    private static final String EXTRA_KEY_LOAD_FROM_SERVER = "EXTRA_KEY_LOAD_FROM_SERVER";
    /**
     * The string value differs from the constant's name, but newInstance writes this key and
     * onCreateView reads it through the same constant, so only that constant has to stay
     * consistent.
     */
    private static final String EXTRA_KEY_REQUISITE = "EXTRA_KEY_AUTO";
    /**
     * Stored in each request's own extras, not in the fragment arguments; true means the request
     * is one link of the queue chain, so its listeners continue the chain and manage the progress
     * dialog for it.
     */
    private static final String EXTRA_KEY_IS_BULK = "EXTRA_KEY_IS_BULK";
    /**
     * Stored in the extras of the user requisites request; true makes the queue chain send check
     * requests for requisites that already have a server id, and false makes it send plain fines
     * requests.
     */
    private static final String EXTRA_KEY_IS_CHECK = "EXTRA_KEY_IS_CHECK";

    /**
     * Static, so every instance sets this one object as the tag on every request it sends.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * Объект типа {@link ReqsNewRequest} используется для отправки на сервер 
     * запроса на добавление нового реквизита транспорта.
     * Сервер возвращает идентификатор добавленного реквизита, который используется
     * при запросе списка активных штрафов. 
     */
    private ReqsNewRequest mReqsNewRequest;

    /**
     * Объект типа {@link ReqsFinesRequest} используется для отправки на сервер
     * запроса на получение списка активных штрафов автомобиля (на основе идентификатора
     * активного реквизита автомобиля). 
     */
    private ReqsFinesRequest mReqsFinesRequest;

    /**
     * Объект типа {@link ReqsFinesCheckRequest} используется для отправки на сервер
     * запроса на проверку и получение списка активных штрафов автомобиля (на основе 
     * идентификатора активного реквизита автомобиля). 
     */
    private ReqsFinesCheckRequest mReqsFinesCheckRequest;

    /**
     * Объект типа {@link UserReqsRequest} используется для отправки на сервер
     * запроса на получение всех активных реквизитов транспорта пользователя. 
     */
    private UserReqsRequest mUserReqsRequest;

    /**
     * Объект типа {@link CurrentFinesExpandableAdapter} используется для отображения списка 
     * реквизитов транспорта с активными штрафами на экране. 
     */
    private CurrentFinesExpandableAdapter mAdapter;

    /**
     * The group-expand listener also uses this list to collapse the other groups, and
     * getGroupToExpand uses it to read the last visible position.
     */
    private ExpandableListView mCurrentFinesExpandableListView;

    /**
     * При проверке всех автомобилей и при загрузке всех автомобилей с сервера
     * эта виртуальная очередь используется для контроля проверки каждого автомобиля.
     */
    private final Queue<Requisite> mQueue = new LinkedList<Requisite>();
    /**
     * Held while onResponse of the user requisites listener clears and refills mQueue.
     */
    private final Object mQueueLock = new Object();

    /**
     * Реквизит, переданный в аргументах фрагмента.
     * Если поле не пусто, то при отображении автомобиля соответствующий group раскрывается. 
     */
    private Requisite mAddedRequisite;
    /**
     * Loaded in onCreateView for the current data confidence id; when it is null the footer link
     * is hidden, and otherwise it is passed to OfertaActivity on click.
     */
    private Oferta mOferta;

    /**
     * Фабричный метод
     * @return {@link CurrentFinesFragment} новый объект фрагмента
     */
    public static CurrentFinesFragment newInstance() {
        // Delegates with no requisite and no server load, so the fragment shows only what the
        // database already holds.
        return newInstance(null, false);
    }

    /**
     * Фабричный метод.
     * @return {@link CurrentFinesFragment} новый объект фрагмента
     */
    public static CurrentFinesFragment newInstance(boolean loadFromServer) {
        // Delegates with no requisite; with true, onCreateView starts a bulk load of the
        // requisites from the server.
        return newInstance(null, loadFromServer);
    }

    /**
     * Фабричный метод
     * @param requisite Объект типа {@link Requisite}, содержит данные реквизитов ТС.
     * @return {@link CurrentFinesFragment} новый объект фрагмента
     */
    public static CurrentFinesFragment newInstance(Requisite requisite, boolean loadFromServer) {
        final CurrentFinesFragment fragment = new CurrentFinesFragment();
        Bundle arguments = new Bundle();
        // The requisite is stored only when given, so onCreateView's containsKey check tells the
        // two cases apart.
        if (requisite != null) {
            arguments.putSerializable(EXTRA_KEY_REQUISITE, requisite);
        }
        // The flag is always stored, even when false; onCreateView checks its value, not just
        // whether the key exists.
        arguments.putBoolean(EXTRA_KEY_LOAD_FROM_SERVER, loadFromServer);
        fragment.setArguments(arguments);
        fragment.setFragmentId(BaseFragment.FragmentId.CURRENT_FINES);
        fragment.setRootFragment(true);
        fragment.setHomeAsUpVisible(true);
        return fragment;
    }

    /**
     * Загрузка вида из файла разметки. Инициализация всех элементов. Проверка аргументов
     * с которыми фрагмент был запущен и выполнение соответсвующего действия.
     *
     * @param inflater Объект типа {@link LayoutInflater}, используется для инициализации 
     *                 вью фрагмента.
     * @param container Объект типа {@link ViewGroup}, используется для инициализации 
     *                  вью фрагмента.
     * @param savedInstanceState {@link Bundle} сохранённое состояние фрагмента.
     * @return возвращает объект типа {@link View}, который будет отображен на экране.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        final View view = inflater.inflate(R.layout.fragment_current_fines, container, false);
        getSherlockActivity().setTitle(R.string.title_current_fines);
        setHasOptionsMenu(true);
        // The fragment instance is retained across configuration changes, so mQueue and the
        // request fields survive while onCreateView runs again for a new view.
        setRetainInstance(true);

        // The adapter gets a copy of the stored requisites, and each item is given its fines by
        // looking them up by requisite id.
        final List<Requisite> items = new ArrayList<Requisite>();
        items.addAll(DBHelper.getInstance().getRequisites());
        for (Requisite item : items) {
            List<Fine> fines = DBHelper.getInstance().getFines(item.getRequisiteId());
            item.setFines(fines);
        }

        mAdapter = new CurrentFinesExpandableAdapter(getActivity(), this, items);
        final int confidenceId = VariablesTable.getInstance().getDataConfidence();
        mOferta = StaticUpdatesTable.getInstance().getOferta(confidenceId);
        // The footer is inflated without a parent and is added to the list below the groups.
        final View listViewFooter = inflater.inflate(R.layout.list_item_fines_footer, null);
        listViewFooter.findViewById(R.id.checkOtherFinesButton).setOnClickListener(this);
        final TextView dataReliabilityTextView = (TextView) listViewFooter.findViewById(R.id.dataReliabilityTextView);
        if (mOferta != null) {
            dataReliabilityTextView.setVisibility(View.VISIBLE);
            dataReliabilityTextView.setText(mOferta.getTitle());
            // ORs the underline flag into the existing paint flags, so the other flags are kept.
            dataReliabilityTextView.setPaintFlags(dataReliabilityTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            dataReliabilityTextView.setOnClickListener(this);
        } else {
            dataReliabilityTextView.setVisibility(View.GONE);
        }
        mCurrentFinesExpandableListView = (ExpandableListView) view.findViewById(R.id.currentFinesExpandableListView);
        // The empty view is shown instead of the list while the adapter has no groups.
        mCurrentFinesExpandableListView.setEmptyView(view.findViewById(R.id.emptyListView));
        mCurrentFinesExpandableListView.addFooterView(listViewFooter);
        mCurrentFinesExpandableListView.setAdapter(mAdapter);
        // Keeps at most one group open by collapsing every other group, and saves the opened
        // requisite's id so getGroupToExpand can reopen it later.
        mCurrentFinesExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // anti auto expand behaviour
                final int count = mAdapter.getGroupCount();
                for (int i = 0; i < count; i++) {
                    if (i != groupPosition) {
                        mCurrentFinesExpandableListView.collapseGroup(i);
                    }
                }
                SettingsTable.getInstance().setLastExpandedRequisiteId(mAdapter.getGroup(groupPosition).getRequisiteId());
            }
        });
        // Opens FineInfoFragment for the tapped fine; it returns false when the group or the child
        // is missing, so the list's default handling runs instead.
        mCurrentFinesExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean result;
                final Requisite requisite = mAdapter.getGroup(groupPosition);
                final Fine fine = mAdapter.getChild(groupPosition, childPosition);
                if (requisite != null && fine != null) {
                    getBaseActivity().switchContent(FineInfoFragment.newInstance(requisite, fine));
                    result = true;
                } else {
                    Logger.warn(this, "Requisite or fine not found in group position: "
                            + groupPosition + ", child position: " + childPosition);
                    result = false;
                }
                return result;
            }
        });
        // A server load takes precedence over a passed requisite. Each key is removed after use,
        // so when the retained fragment recreates its view, the same request is not sent again.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_KEY_LOAD_FROM_SERVER)
                    && arguments.getBoolean(EXTRA_KEY_LOAD_FROM_SERVER)) {
                arguments.remove(EXTRA_KEY_LOAD_FROM_SERVER);
                // Bulk without checking: after the requisites arrive, requisites with a server id
                // get plain fines requests, and those without one are registered first.
                sendUserReqsRequest(true, false);
            } else if (arguments.containsKey(EXTRA_KEY_REQUISITE)) {
                mAddedRequisite = (Requisite) arguments.getSerializable(EXTRA_KEY_REQUISITE);
                arguments.remove(EXTRA_KEY_REQUISITE);
                // Only a requisite that already has a server id (greater than 0) is checked here,
                // as a single request outside any chain.
                if (mAddedRequisite != null && mAddedRequisite.getRequisiteId() > 0) {
                    if (Utils.isOnline(getActivity())) {
                        sendReqsFinesCheckRequest(mAddedRequisite.getRequisiteId(), false);
                    } else {
                        showErrorDialog(getString(R.string.message_warning_offline));
                    }
                }

            }
        }
        // While a check request is pending, expansion is skipped here, because that request's
        // response ends in checkNextRequisite, which expands the priority group itself.
        if (mReqsFinesCheckRequest == null || !mReqsFinesCheckRequest.isPending()) {
            expandPriorityGroup();
        }
        // The offline warning is shown whenever the device is offline, so it can follow the
        // warning from the requisite branch above.
        if (!Utils.isOnline(getActivity())) {
            showErrorDialog(getString(R.string.message_warning_offline));
        }
        return view;
    }

    /**
     * Регистрация слушателя {@link #mBroadcastReceiver}.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only between onResume and onPause, so a database update broadcast
        // sent while the fragment is paused is not received by it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("ACTION_DB_UPDATE"));
    }

    /**
     * Отмена регистрации слушателя {@link #mBroadcastReceiver}.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Обработчик нажатий для кнопок, расположенных в listViewFooter 
     * и в элементах списка. 
     * @param view нажатая view
     */
    @Override
    public void onClick(View view) {
        // Handles the footer views and views built by the adapter; the adapter's views carry their
        // requisite, fine or obtained-by value as tags under R.id keys.
        switch (view.getId()) {
            case R.id.autoHeaderView:
            case R.id.driverHeaderView:
                // Unboxes an Integer tag; a header view without this tag would throw a
                // NullPointerException here.
                final int obtainedBy = (Integer) view.getTag(R.id.TAG_KEY_OBTAINES_BY);
                final String obtainedByMessage = VariablesTable.getInstance().getObtainedBy(obtainedBy);
                if (obtainedByMessage != null) {
                    showMessageDialog(obtainedByMessage);
                }
                break;
            case R.id.checkOtherFinesButton:
                // нажатие кнопки Проверить штрафы
                getBaseActivity().switchContent(CheckFinesFragment.newInstance());
                break;
            case R.id.dataReliabilityTextView:
                OfertaActivity.startActivity(getActivity(), mOferta);
                break;
            case R.id.checkFinesButton:
                // проверка штрафов по выбранному реквизиту
                if (Utils.isOnline(getActivity())) {
                    final Requisite requisite = (Requisite) view.getTag(R.id.TAG_KEY_REQUISITE);
                    if (requisite != null) {
                        // A requisite without a server id (0 or less) is registered first;
                        // ReqsNewRequest's response then sends the check for the new id.
                        if (requisite.getRequisiteId() <= 0) {
                            sendReqsNewRequest(requisite, false);
                        } else {
                            sendReqsFinesCheckRequest(requisite.getRequisiteId(), false);
                        }
                    } else {
                        Logger.warn(this, "Requisite not found for this item.");
                        showErrorDialog(getString(R.string.meaasge_error_requisite_nt_found));
                    }
                } else {
                    showErrorDialog(getString(R.string.message_warning_offline));
                }
                break;
            case R.id.payAllButton:
                if (Utils.isOnline(getActivity())) {
                    final Requisite requisite = (Requisite) view.getTag(R.id.TAG_KEY_REQUISITE);
                    if (requisite != null) {
                        // Only the requisite's payable fine ids go to PayFineFragment; an empty
                        // list shows the unable-to-pay error instead.
                        final ArrayList<Integer> finesId = requisite.getPayableFinesId();
                        if (!finesId.isEmpty()) {
                            getBaseActivity().switchContent(PayFineFragment.newInstance(requisite, finesId));
                        } else {
                            showErrorDialog(getString(R.string.message_error_unable_to_pay_this_fine));
                        }
                    } else {
                        Logger.warn(this, "Requisite not found for this item.");
                        showErrorDialog(getString(R.string.message_error_unable_to_pay_this_fine));
                    }
                } else {
                    showErrorDialog(getString(R.string.message_warning_offline));
                }
                break;
            case R.id.payButton:
                // pay action
                if (Utils.isOnline(getActivity())) {
                    final Requisite requisite = (Requisite) view.getTag(R.id.TAG_KEY_REQUISITE);
                    final Fine fine = (Fine) view.getTag(R.id.TAG_KEY_FINE);
                    // A single fine is paid only if both tags are present and the fine reports
                    // itself as payable.
                    if (requisite != null && fine != null && fine.isPayable()) {
                        getBaseActivity().switchContent(PayFineFragment.newInstance(requisite, fine));
                    } else {
                        showErrorDialog(getString(R.string.message_error_unable_to_pay_this_fine));
                    }
                } else {
                    showErrorDialog(getString(R.string.message_warning_offline));
                }
                break;
            default:
                Logger.warn(this, "Unknow view id: " + view.getId());
        }
    }

    /**
     * Раскрывает группу с наибольшим приоритетом (см. {@link #getGroupToExpand()}).
     * NOTE: Вызов метода происходит после заполнения адаптера данных - таблице БД.
     */
    private void expandPriorityGroup() {
        // Posted to the list view and run 500 ms later on the UI thread, so getGroupToExpand reads
        // the adapter and the list positions at that later time.
        mCurrentFinesExpandableListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int groupIndexToExpand = getGroupToExpand();
                // The index is checked again against the current group count; -1 from
                // getGroupToExpand means nothing is expanded.
                if (groupIndexToExpand >= 0 && groupIndexToExpand < mAdapter.getGroupCount()) {
                    mCurrentFinesExpandableListView.expandGroup(groupIndexToExpand);
                    mCurrentFinesExpandableListView.setSelectionFromTop(groupIndexToExpand, 0);
                }
            }
        }, 500);

    }

    /**
     * Опркдедяет индекс группы, которую нужно раскрыть.
     * @return индекс группы которую нужно раскрыть.
     */
    private int getGroupToExpand() {
        // Picks a group in priority order. No groups gives -1, and a single group gives 0.
        // Otherwise the result is the passed requisite, matched by inner id, then the last
        // expanded requisite, matched by requisite id. If neither matches, the highest-rated group
        // is picked, but only when all groups fit on screen. Example: 3 groups, no match, last
        // visible position 4 gives 3 <= 5, and rates [2.0, 5.0, 5.0] give 1; with last visible
        // position 1, 3 <= 2 fails and the result is -1.
        int result;
        final int count = mAdapter.getGroupCount();
        if (count < 1) {
            Logger.debug("getGroupToExpand", "There are no any auto with delayed fines. return -1");
            result = -1;
        } else if (count == 1) {
            Logger.debug("getGroupToExpand", "There is only one object. return 0");
            result = 0;
        } else {
            if (mAddedRequisite != null) {
                for (int i = 0; i < count; i++) {
                    final Requisite requisite = mAdapter.getGroup(i);
                    if (requisite.getInnerId() == mAddedRequisite.getInnerId()) {
                        Logger.debug("getGroupToExpand", "There is reqId. return " + i);
                        return i;
                    }
                }
            }
            final long lastExpandedRequisiteId = SettingsTable.getInstance().getLastExpandedRequisiteId();
            // -1 is treated as "no saved id", so the search is skipped.
            if (lastExpandedRequisiteId != -1) {
                Logger.debug("getGroupToExpand", "lastExpandedRequisiteId=" + lastExpandedRequisiteId);
                for (int i = 0; i < count; i++) {
                    final Requisite requisite = mAdapter.getGroup(i);
                    if (requisite.getRequisiteId() == lastExpandedRequisiteId) {
                        Logger.debug("getGroupToExpand", "There is last expanded reqs id. return " + i);
                        return i;
                    }
                }
            }
            final int lastVisiblePosition = mCurrentFinesExpandableListView.getLastVisiblePosition();
            // True when the last group row is within the visible positions, i.e. the last visible
            // position is at least count - 1.
            if (count <= lastVisiblePosition + 1) {
                final double[] rates = new double[count];
                for (int i = 0; i < count; i++) {
                    final Requisite requisite = mAdapter.getGroup(i);
                    rates[i] = requisite.getRate();
                }
                int max = 0;
                // Starts from index 0 as the current maximum and replaces it only on a strictly
                // greater rate, so ties keep the earliest group.
                for (int i = 1; i < rates.length; i++) {
                    double rate = rates[i];
                    if (rate > rates[max]) {
                        max = i;
                    }
                }
                Logger.debug("getGroupToExpand", "Max rate. return " + max);
                result = max;
            } else {
                Logger.debug("getGroupToExpand", "There are too many objects. return -1");
                result = -1;
            }
        }
        return result;
    }

    /**
     * Обработчик нажатия на аппаратную кнопку Назад
     * @return true, событие обработано
     */
    @Override
    public boolean onBackPressed() {
        // Back always returns to CheckFinesFragment instead of popping the back stack.
        getBaseActivity().switchContent(CheckFinesFragment.newInstance());
        return true;
    }

    /**
     * Создание меню.
     * @param menu объект типа {@link Menu}, который используется для отображения пунктов меню.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh icon goes on the action bar when there is room, and into the overflow menu
        // otherwise.
        menu.add(0, MENU_ITEM_ID_REFRESH, 0, R.string.action_refresh)
                .setIcon(R.drawable.icn_sync).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Обработчик нажатия на кнопки Меню.
     * @param item объект типа {@link MenuItem}, пункт меню.
     * @return true, если нажатие обработано, в противном случае false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                getBaseActivity().switchContent(CheckFinesFragment.newInstance());
                result = true;
                break;
            case MENU_ITEM_ID_REFRESH:
                if (Utils.isOnline(getActivity())) {
                    // A refresh is ignored while the previous user requisites request is pending;
                    // otherwise a bulk checking run starts, so every requisite with a server id
                    // gets a check request.
                    if (mUserReqsRequest == null || !mUserReqsRequest.isPending()) {
                        sendUserReqsRequest(true, true);
                    }
                } else {
                    showErrorDialog(getString(R.string.message_warning_offline));
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Слушатель, для приема рассылок о событиях в БД. В случае получения рассылки 
     * отображаемый список обновляется. Данная механизм используется для обновления списка 
     * после загрузки данных с сервера.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(this, "onReceive: action=" + intent.getAction());
            String action = intent.getAction();
            // The intent filter already limits the action, so the warning branch runs only if the
            // filter and this string ever diverge.
            if (action.equalsIgnoreCase("ACTION_DB_UPDATE")) {
                // Replaces the adapter contents with the database list, then gives each of those
                // requisite objects its fines by requisite id.
                mAdapter.clear();
                final List<Requisite> items = DBHelper.getInstance().getRequisites();
                mAdapter.addAll(items);
                for (final Requisite item : items) {
                    final List<Fine> fines = DBHelper.getInstance().getFines(item.getRequisiteId());
                    item.setFines(fines);
                }
                // Schedules the priority expansion again for the reloaded groups.
                expandPriorityGroup();
            } else {
                Logger.warn(this, "onReceive: Unknown action=" + intent.getAction());
            }
        }
    };

    /**
     * Обработчик событий при обращении к серверу
     */
    private final RequestListener<List<Requisite>> mUserReqsRequestListener = new RequestListener<List<Requisite>>() {

        @Override
        public void onRequestStarted() {
            // The checking message is used only for a bulk check run; a load, or a non-bulk
            // request, shows the loading message.
            final boolean isBulk = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            final boolean isCheking = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_CHECK);
            int message;
            if (isBulk && isCheking) {
                message = R.string.message_checking_fines;
            } else {
                message = R.string.message_loading;
            }
            showProgressDialog(message);
        }

        @Override
        public void onResponse(List<Requisite> response) {
            // Records the time of this requisites update in settings before the response is
            // stored.
            SettingsTable.getInstance().saveReqsLastUpdate();
            final int userId = AuthorizeTable.getInstance().getUserId();
            final boolean isBulk = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            final boolean isCheking = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_CHECK);
            // As in every database write in this class, the last argument is the inverse of the
            // bulk flag.
            DBHelper.getInstance().setRequisites(userId, response, !isBulk);
            if (isBulk) {
                // Replaces any leftover queue with the server's requisites, in response order, and
                // then starts the chain with this request's check flag.
                synchronized (mQueueLock) {
                    mQueue.clear();
                    for (Requisite requisite : response) {
                        mQueue.add(requisite);
                    }
                }
                checkNextRequisite(isCheking);
            }
        }

        @Override
        public void onRequestFinished() {
            final boolean isBulk = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            // In bulk mode the dialog stays up for the whole chain; checkNextRequisite hides it
            // when the queue runs out, or an error handler hides it.
            if (!isBulk) {
                hideProgressDialog();
            }
        }

        @Override
        public void onServerError(VolleyError error) {
            final boolean isBulk = mUserReqsRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            // Since onRequestFinished leaves the dialog up in bulk mode, a server error in bulk
            // mode hides it here before the base class handles the error.
            if (isBulk) {
                hideProgressDialog();
            }
            super.onServerError(error);
        }

    };

    private final RequestListener<ReqsNewResponseData> mReqsNewRequestListener = new RequestListener<ReqsNewResponseData>() {

        @Override
        public void onRequestStarted() {
            showProgressDialog(R.string.message_checking_fines);
        }

        @Override
        public void onResponse(ReqsNewResponseData response) {
            final int requisiteId = response.getRequisiteId();
            // The returned server id already belongs to a stored requisite, so the local row is
            // not linked. A bulk chain goes on with the next requisite.
            if (DBHelper.getInstance().hasRequisite(requisiteId)) {
                showErrorDialog(getString(R.string.message_error_requisites_dublicate));
                if (mReqsNewRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK)) {
                    checkNextRequisite(true);
                }
            } else {
                // The latest ReqsNewRequest holds the requisite whose registration this response
                // answers.
                final Requisite requisite = mReqsNewRequest.getRequisite();
                final boolean isBulk = mReqsNewRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
                // The local row, found by inner id, gets the new server id; its fines are then
                // checked with the same bulk flag.
                DBHelper.getInstance().updateRequisiteByInnerId(requisite.getInnerId(), requisiteId, !isBulk);
                sendReqsFinesCheckRequest(requisiteId, isBulk);
            }
        }

        @Override
        public void onServerError(VolleyError error) {
            final boolean isBulk = mReqsNewRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            // The chain stops here, and its leftovers are dropped so a later single check ends
            // with its own requisite.
            if (isBulk) {
                mQueue.clear();
                hideProgressDialog();
            }
            super.onServerError(error);
        }
    };

    private RequestListener<ReqsFinesResponseData> mReqsFinesRequestListener = new RequestListener<ReqsFinesResponseData>() {

        @Override
        public void onRequestStarted() {
            showProgressDialog(R.string.message_loading);
        }

        @Override
        public void onResponse(ReqsFinesResponseData response) {
            // Fines are stored for the requisite id the response carries, and the chain goes on in
            // plain-fetch mode. With an empty queue this ends in the database broadcast, the
            // hidden dialog and the priority expansion, even for a single request.
            final boolean isBulk = mReqsFinesRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            DBHelper.getInstance().setFines(response.getRequisiteId(), response.getFines(), !isBulk);
            checkNextRequisite(false);
        }

        @Override
        public void onServerError(VolleyError error) {
        	// A non-bulk request leaves mQueue untouched, so this call only continues a chain when
        	// leftover requisites remain.
        	if (error instanceof APIServerError) {
        		// Сервер не смог обработать запрос. Сообщение об ошибке не выводим 
        		// на экран пользователя.
        		checkNextRequisite(false);
        	} else {
	            // A non-API error stops the chain, and the remaining requisites are dropped from the
	            // queue. The dialog is hidden here only in bulk mode.
	            final boolean isBulk = mReqsFinesRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
	            if (isBulk) {
	                mQueue.clear();
	                hideProgressDialog();
	            }
	            showErrorDialog(getString(R.string.message_warning_offline));
        	}
        }
    };

    private RequestListener<ReqsFinesResponseData> mReqsFinesCheckRequestListener = new RequestListener<ReqsFinesResponseData>() {

        @Override
        public void onRequestStarted() {
            showProgressDialog(R.string.message_checking_fines);
        }

        @Override
        public void onResponse(ReqsFinesResponseData response) {
            // Same as the plain fines listener, but the chain goes on in checking mode; a single
            // check from the list also ends here in the broadcast and the reload.
            final boolean isBulk = mReqsFinesCheckRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
            DBHelper.getInstance().setFines(response.getRequisiteId(), response.getFines(), !isBulk);
            checkNextRequisite(true);
        }

        @Override
        public void onServerError(VolleyError error) {
        	if (error instanceof APIServerError) {
        		// Сервер не смог обработать запрос. Сообщение об ошибке не выводим 
        		// на экран пользователя.
        		checkNextRequisite(true);
        	} else {
	            // A non-API error stops the chain in bulk mode, clears the remaining requisites
	            // and hides the dialog; the offline warning is shown in either mode.
	            final boolean isBulk = mReqsFinesCheckRequest.getExtras().getBoolean(EXTRA_KEY_IS_BULK);
	            if (isBulk) {
	                mQueue.clear();
	                hideProgressDialog();
	            }
	            showErrorDialog(getString(R.string.message_warning_offline));
        	}
        }

    };

    /**
     * Each send method replaces its field with a new request, so the listeners of that type always
     * read the extras of the most recent one. It tags the request, stores the flags in its extras,
     * and hands it to RequestManager.
     */
    private void sendUserReqsRequest(boolean isBulk, boolean isCheking) {
        mUserReqsRequest = new UserReqsRequest(mUserReqsRequestListener);
        mUserReqsRequest.setTag(REQUEST_TAG);
        mUserReqsRequest.getExtras().putBoolean(EXTRA_KEY_IS_BULK, isBulk);
        mUserReqsRequest.getExtras().putBoolean(EXTRA_KEY_IS_CHECK, isCheking);
        RequestManager.execute(mUserReqsRequest);
    }

    /**
     * The requisite passed here is the one onResponse reads back through getRequisite.
     */
    private void sendReqsNewRequest(Requisite requisite, boolean isBulk) {
        mReqsNewRequest = new ReqsNewRequest(requisite, mReqsNewRequestListener);
        mReqsNewRequest.setTag(REQUEST_TAG);
        mReqsNewRequest.getExtras().putBoolean(EXTRA_KEY_IS_BULK, isBulk);
        RequestManager.execute(mReqsNewRequest);
    }

    /**
     * Fetches the stored fines list for a requisite that has a server id.
     */
    private void sendReqsFinesRequest(long reqsId, boolean isBulk) {
        mReqsFinesRequest = new ReqsFinesRequest(reqsId, mReqsFinesRequestListener);
        mReqsFinesRequest.setTag(REQUEST_TAG);
        mReqsFinesRequest.getExtras().putBoolean(EXTRA_KEY_IS_BULK, isBulk);
        RequestManager.execute(mReqsFinesRequest);
    }

    /**
     * Asks the server to check the fines for a requisite that has a server id.
     */
    private void sendReqsFinesCheckRequest(long reqsId, boolean isBulk) {
        mReqsFinesCheckRequest = new ReqsFinesCheckRequest(reqsId, mReqsFinesCheckRequestListener);
        mReqsFinesCheckRequest.setTag(REQUEST_TAG);
        mReqsFinesCheckRequest.getExtras().putBoolean(EXTRA_KEY_IS_BULK, isBulk);
        RequestManager.execute(mReqsFinesCheckRequest);
    }

    /**
     * Takes the next requisite from the queue. When the queue is empty it broadcasts the update to
     * this fragment's receiver, hides the dialog and schedules expansion. Otherwise it registers a
     * requisite without a server id, or sends a check or fetch by the flag. Example: queue [A with
     * id 0, B with id 7], flag false. A is registered, and its response sends a check, so B then
     * gets a check request too, not a plain fetch.
     */
    private void checkNextRequisite(boolean isCheking) {
        final Requisite requisite = mQueue.poll();
        if (requisite == null) {
            final Intent intent = new Intent("ACTION_DB_UPDATE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            hideProgressDialog();
            expandPriorityGroup();
        } else {
            final int requisiteId = requisite.getRequisiteId();
            if (requisiteId <= 0) {
                sendReqsNewRequest(requisite, true);
            } else {
                if (isCheking) {
                    sendReqsFinesCheckRequest(requisiteId, true);
                } else {
                    sendReqsFinesRequest(requisiteId, true);
                }
            }
        }
    }

	@Override
    public String getFragmentFlurryName() {
		// Returns the tracking name from the string resource flurry_tag_current_fines.
		return getString(R.string.flurry_tag_current_fines);
	}
}
