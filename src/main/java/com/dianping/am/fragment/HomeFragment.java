/*
 * Shows a home screen list of place categories for the user's position and opens settings, search
 * and category shop searches from it. The position comes from the location service or from a
 * manually chosen address. That choice is kept in mLat, mLng and mManualLocateFlag and mirrored
 * into CommonData, so onResume can restore it. Each time the position changes,
 * requestHomeCategories fetches a new list for those coordinates, and the response replaces the
 * built-in defaults. Timer tasks post messages to mHandler, which slides the sticky header up and
 * sends a limited number of repeat requests.
 */
package com.dianping.am.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.activity.MainActivity;
import com.dianping.am.adapter.HomeCategoryAdapter;
import com.dianping.am.base.CommonData;
import com.dianping.app.NovaFragment;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.util.Log;
import com.dianping.widget.ButtonSearchBar;
import com.dianping.widget.LocalBar;
import com.dianping.widget.StickyLayout;

import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends NovaFragment implements MApiRequestHandler, LocationListener, View.OnClickListener
        , LocalBar.OnStartRelocateListener, StickyLayout.OnGiveUpTouchEventListener{
    private View view;
    private ListView mCategoryListView;
    private ButtonSearchBar mBtnSearchBar;
    private MApiRequest mGetHomeCategoriesRequest;
    private HomeCategoryAdapter mAdapter;
    private ItemClickListener itemClickListener;

    private boolean mManualLocateFlag = false;
    private DelayActionController delayRequestController, delayCloseController;
    private static final int DELAY_CLOSE_LOCATE_VIEW_FLAG = 0, DELAY_REQUEST_FLAG = 1;

    private double mLat, mLng;
    private LocalBar mLocalBar;
    private StickyLayout stickyLayout;

    private int mRetryTimes = 3;
    private static final int REQ_CODE_SELECT_LOCATION = 101;
    private static final DPObject[] defaultCategoryObjects;
    private static final String TAG = HomeFragment.class.getSimpleName();


    /**
     * Runs on the looper of the thread that created the fragment, so the timer threads' messages
     * are turned into view work there. Every close message also reaches the request case, so one
     * delayed close both collapses the header and re-requests.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_CLOSE_LOCATE_VIEW_FLAG:
                    // slide the header up once location has succeeded, then fall through to re-request
                    if (mLocalBar.getState() == LocalBar.State.LOCATE_SUCCESS)
                        stickyLayout.smoothSlideUp();
                case DELAY_REQUEST_FLAG:
                    // The budget starts at 3 and nothing here resets it, so at most three
                    // handler-driven requests happen in this fragment's lifetime. Direct calls to
                    // requestHomeCategories do not use it.
                    if (mRetryTimes > 0) {
                        requestHomeCategories();
                        mRetryTimes--;
                    }
                    break;
            }
        }
    };


    /**
     * This reference is used to hold the current list of HomeCategories. If is is null
     * a default list of HomeCategory will be used
     */
    DPObject[] mHomeCategoryObjects;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before the first request, because the request callbacks use mAdapter
        // and mCategoryListView.
        view = inflater.inflate(R.layout.fragment_category_list_1, container, false);
        initView();
        // Sent before any fix arrives, so mLat and mLng still hold their default 0.0 here.
        requestHomeCategories();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        statisticsEvent("index", "index_show", "", 0);
        // CommonData keeps a manual location across screens. The fragment adopts it and requests
        // at once instead of waiting for the location service.
        if (CommonData.mManualLocateFlag) {
            mManualLocateFlag = true;
            mLocalBar.setValue(CommonData.mAddress);
            mLat = CommonData.mLat;
            mLng = CommonData.mLng;
            requestHomeCategories();
        } else {
            // With the local flag cleared first, onStartRelocate skips its confirmation dialog and
            // only refreshes the location service.
            mManualLocateFlag = false;
            onStartRelocate();
        }
    }

    /**
     * Builds a category record with the fields ID, ParentID and Name.
     */
    private static DPObject generateCategoryObject(int id, int parentId, String name) {
        return new DPObject().edit()
                .putInt("ID", id)
                .putInt("ParentID", parentId)
                .putString("Name", name)
                .generate();
    }

    static {
        // Three group rows (ParentID 0, IDs -100, -101 and -102) are each followed by their
        // children, whose ParentID is the group's ID; the last group has no children. All IDs are
        // negative. The adapter shows this array until a server response arrives.
        defaultCategoryObjects = new DPObject[17];
        // 生活服务
        defaultCategoryObjects[0] = generateCategoryObject(-100, 0, "生活服务");
        defaultCategoryObjects[1] = generateCategoryObject(-1, -100, "银行");
        defaultCategoryObjects[2] = generateCategoryObject(-2, -100, "超市/便利店");
        defaultCategoryObjects[3] = generateCategoryObject(-3, -100, "药店");
        defaultCategoryObjects[4] = generateCategoryObject(-4, -100, "医院");
        defaultCategoryObjects[5] = generateCategoryObject(-5, -100, "加油站");
        defaultCategoryObjects[6] = generateCategoryObject(-6, -100, "停车场");
        defaultCategoryObjects[7] = generateCategoryObject(-8, -100, "厕所");
        defaultCategoryObjects[8] = generateCategoryObject(-101, 0, "吃喝玩乐");
        defaultCategoryObjects[9] = generateCategoryObject(-10, -101, "美食");
        defaultCategoryObjects[10] = generateCategoryObject(-11, -101, "小吃快餐");
        defaultCategoryObjects[11] = generateCategoryObject(-12, -101, "咖啡厅");
        defaultCategoryObjects[12] = generateCategoryObject(-13, -101, "KTV");
        defaultCategoryObjects[13] = generateCategoryObject(-15, -101, "酒店");
        defaultCategoryObjects[14] = generateCategoryObject(-16, -101, "电影院");
        defaultCategoryObjects[15] = generateCategoryObject(-17, -101, "足疗按摩");
        defaultCategoryObjects[16] = generateCategoryObject(-102, 0, "全部分类");
    }

    /**
     * init the view : titlebar, localbar, MList, stickyLayout
     */
    private void initView() {
        // The local bar is wired before the location service starts, so it can reflect the service
        // state from the beginning.
        initLocalBar();
        initTitleBar();
        locationService().start();
        itemClickListener = new ItemClickListener();
        // The adapter starts from the static defaults; onRequestFinish later swaps in the server
        // list with setValue.
        mAdapter = new HomeCategoryAdapter(getActivity(), defaultCategoryObjects);
        stickyLayout = (StickyLayout) view.findViewById(R.id.sticky_layout);
        stickyLayout.setOnGiveUpTouchEventListener(this);
        mCategoryListView = (ListView) view.findViewById(R.id.home_category_list);
        mCategoryListView.setAdapter(mAdapter);
        mCategoryListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 初始化LocalBar
     */
    private void initLocalBar() {
        mLocalBar = (LocalBar) view.findViewById(R.id.localbar);
        mLocalBar.setOnStartRelocateListener(this);
        // Shows the location service's current state in the bar, as opposed to setValue, which
        // takes a fixed address string.
        mLocalBar.setvalue(locationService());
    }

    /**
     * 初始化TitleBar，包括setting页和search页的跳转
     */
    private void initTitleBar() {
        ImageView righticon = (ImageView) view.findViewById(R.id.right_title_button);
        righticon.setImageResource(R.drawable.navibar_setting);
        righticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statisticsEvent("index", "index_setting", "", 0);
                // The settings screen receives the coordinates current at click time, not at setup
                // time.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://setting"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            }
        });
        //跳转到search页
        mBtnSearchBar = (ButtonSearchBar) view.findViewById(R.id.button_search_bar);
        mBtnSearchBar.setHint(R.string.tip_search_shopname);
        mBtnSearchBar.setButtonSearchBarListener(new ButtonSearchBar.ButtonSearchBarListener() {

            @Override
            public void onSearchRequested() {
                statisticsEvent("index", "index_keyword_click", "", 0);
                // The search fragment gets the same position data that the shop search intent
                // carries as extras. The cast needs this fragment to be hosted by MainActivity.
                Bundle args = new Bundle();
                args.putDouble("lat", mLat);
                args.putDouble("lng", mLng);
                args.putBoolean("manualLocate", mManualLocateFlag);
                args.putString("address", mLocalBar.getAddress());
                ((MainActivity) getActivity()).registerSearchFragment();
                ((MainActivity) getActivity()).showSearchFragment(args);
            }

            @Override
            public void onSearchRequested(String query) {
                // A typed query skips the search fragment and goes straight to shop search with
                // the query as keyword.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://shop_search"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                intent.putExtra("address", mLocalBar.getAddress());
                intent.putExtra("manualLocate", mManualLocateFlag);
                intent.putExtra("keyword", query);
                startActivity(intent);
            }
        });
    }

    private void requestHomeCategories() {
        // Only one category request is kept in flight. The older one is aborted so
        // onRequestFinish, which compares by identity, acts only on the newest.
        if (mGetHomeCategoriesRequest != null) {
            mapiService().abort(mGetHomeCategoriesRequest, this, true);
            mGetHomeCategoriesRequest = null;
        }
        StringBuilder getHomeCategoriesUrl = new StringBuilder();
        getHomeCategoriesUrl.append(getString(R.string.host));
        // For example, mLat 31.2 and mLng 121.4 give
        // "<host>gethomecategories.yp?lat=31.2&lng=121.4". Responses are cached per day for each
        // distinct URL.
        getHomeCategoriesUrl.append("gethomecategories.yp")
                .append("?lat=").append(mLat).append("&lng=").append(mLng);
        mGetHomeCategoriesRequest = BasicMApiRequest.mapiGet(getHomeCategoriesUrl.toString(), CacheType.DAILY);
        mapiService().exec(mGetHomeCategoriesRequest, this);
    }

    //location listener, at now, it only handles success and manual relocate
    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);
        // While a manual location is active, GPS updates are ignored entirely, including the bar
        // refresh.
        if (!mManualLocateFlag) {
            if (sender.hasLocation()) {
                try {
                    Location location = sender.location().decodeToObject(Location.DECODER);
                    // The offset coordinates are the ones used for requests and passed on to every
                    // later screen.
                    mLat = location.offsetLatitude();
                    mLng = location.offsetLongitude();
                    requestHomeCategories();
                    // After a fix, the header collapses after 2 seconds, and that handler message
                    // also sends one more request while the retry budget lasts.
                    delayHideLocalBar();
                } catch (ArchiveException e) {
                    Log.e(TAG, "location decode Error!");
                }
            } else if (sender.status() < 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("无法定位")
                        .setMessage("是否手工定位？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onManualRelocate();
                            }
                        }).setNegativeButton("否", null).show();
            }
            // Updates the bar for every status, including while locating or after a failure.
            mLocalBar.setvalue(sender);
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req == mGetHomeCategoriesRequest) {
            // Cleared so a later requestHomeCategories does not try to abort a finished request.
            mGetHomeCategoriesRequest = null;
            // Any other result type leaves the list currently shown unchanged.
            if (resp.result() instanceof DPObject[]) {
                mHomeCategoryObjects = (DPObject[]) resp.result();
                mAdapter.setValue(mHomeCategoryObjects);
                mCategoryListView.setOnItemClickListener(itemClickListener);
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // The callback can arrive after the fragment is detached, when there is no context for a
        // Toast.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 当mListview滑动到顶端时，listview才可以响应事件
     */
    @Override
    public boolean giveUpTouchEvent(MotionEvent event) {
        // The list gives up the touch only when scrolled fully to the top: first row at position 0
        // with its top edge not above the list. An empty list has no child and keeps the touch.
        if (mCategoryListView.getFirstVisiblePosition() == 0) {
            View view = mCategoryListView.getChildAt(0);
            if (view != null && view.getTop() >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当sticklayout展开时隐藏localbar
     */
    @Override
    public void onHeaderExpanded() {
        // Each expansion restarts the 2 second countdown, so the header slides back up only after
        // a successful fix.
        delayHideLocalBar();
    }

    private void startSearchShopActivity(View view, String keyword) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://shop_search"));
        // The row's hidden id view and its label view supply the category. If either is missing,
        // nothing is launched and no event is logged.
        TextView idTextView = (TextView) view.findViewById(R.id.item_id);
        TextView nameTextView = (TextView) view.findViewById(R.id.item_text);
        if (idTextView != null && nameTextView != null) {
            String categoryId = (String) idTextView.getText();
            String categoryName = (String) nameTextView.getText();
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("lat", mLat);
            intent.putExtra("lng", mLng);
            intent.putExtra("address", mLocalBar.getAddress());
            intent.putExtra("manualLocate", mManualLocateFlag);
            intent.putExtra("categoryName", categoryName);
            intent.putExtra("keyword", keyword);
            statisticsEvent("index", "index_nearby", categoryId, 0);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled picks are ignored, so the previous location mode stays in effect.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQ_CODE_SELECT_LOCATION:
                    statisticsEvent("index", "index_modify_address_submit", "", 0);
                    // The flag is set before requesting so later GPS updates in onLocationChanged
                    // do not overwrite the chosen coordinates.
                    mManualLocateFlag = true;
                    mLocalBar.setValue(intent.getStringExtra("address"));
                    // A result without coordinates falls back to 0.0.
                    mLat = intent.getDoubleExtra("lat", 0.0);
                    mLng = intent.getDoubleExtra("lng", 0.0);
                    // Mirrored into CommonData so onResume here and other screens restore the same
                    // manual location.
                    CommonData.mManualLocateFlag = true;
                    CommonData.mAddress = intent.getStringExtra("address");
                    CommonData.mLat = mLat;
                    CommonData.mLng = mLng;
                    delayHideLocalBar();
                    requestHomeCategories();
                    break;
                default:
                    break;
            }
        }
    }

    //点击LocalBar后的事件
    @Override
    public void onStartRelocate() {
        // Leaving a manual location needs confirmation. Only after confirming are both flags
        // cleared, so later GPS updates are applied again. Either way a new fix is sought
        // (start() would keep the held one).
        if (mManualLocateFlag) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("你已经自定义位置")
                    .setMessage("确定重新定位？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mManualLocateFlag = false;
                            CommonData.mManualLocateFlag = false;
                            mLocalBar.setOnLocating();
                            locationService().refresh();
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            locationService().refresh();
        }
    }

    @Override
    public void onManualRelocate() {
        statisticsEvent("index", "index_modify_address", "", 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationlist"));
        // The result comes back through onActivityResult under REQ_CODE_SELECT_LOCATION.
        startActivityForResult(intent, REQ_CODE_SELECT_LOCATION);
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
            Log.d("debug_click", "position=" + position);
            // The "all categories" row is recognised by its view id and opens the full category
            // list. Every other row starts a shop search for its category with an empty keyword.
            if (view.getId() == R.id.all_categories) {
                statisticsEvent("index", "index_more", "", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://show_all_categories"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            } else {
                startSearchShopActivity(view, "");
            }
        }
    }

    /**
     * Cancelling the previous controller means repeated calls within 3 seconds produce only one
     * delayed request.
     */
    private void delayReRequestCategory() {
        //if there is an existing controller, we have to do stop it and create a new one
        if (delayRequestController != null) {
            delayRequestController.cancel();
            delayRequestController = null;
        }
        delayRequestController = new DelayActionController();
        delayRequestController.setActionFlag(DELAY_REQUEST_FLAG);
        delayRequestController.timer.schedule(delayRequestController, 3000);
    }

    /**
     * Same restart rule with a 2 second delay. For example, calls at 0 s and 1.5 s post a single
     * close message at 3.5 s.
     */
    private void delayHideLocalBar() {
        if (delayCloseController != null) {
            delayCloseController.cancel();
            delayCloseController = null;
        }
        delayCloseController = new DelayActionController();
        delayCloseController.setActionFlag(DELAY_CLOSE_LOCATE_VIEW_FLAG);
        delayCloseController.timer.schedule(delayCloseController, 2000);
    }


    /**
     * Each instance owns a single-use Timer that runs it once and posts actionFlag to mHandler. A
     * TimerTask cannot be rescheduled, so callers create a fresh controller each time.
     */
    private class DelayActionController extends TimerTask {
        private Timer timer = new Timer();
        private int actionFlag = 0;

        public DelayActionController() {
            super();
        }

        public void setActionFlag(int flag) {
            actionFlag = flag;
        }

        @Override
        public boolean cancel() {
            // Stopping the Timer as well as the task ends the timer thread even if the task has
            // not run yet.
            timer.cancel();
            return super.cancel();
        }

        @Override
        public void run() {
            Message messageFinish = new Message();
            messageFinish.what = actionFlag;
            mHandler.sendMessage(messageFinish);
            // Ends this task's timer thread once the message is posted, since the timer has no
            // further work.
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        // Aborting the request and stopping both timers here keeps callbacks and delayed requests
        // from starting while the fragment is stopped; onResume requests again.
        if (mGetHomeCategoriesRequest != null) {
            mapiService().abort(mGetHomeCategoriesRequest, this, true);
            mGetHomeCategoriesRequest = null;
        }
        if (delayRequestController != null) {
            delayRequestController.cancel();
            delayRequestController = null;
        }
        if (delayCloseController != null) {
            delayCloseController.cancel();
            delayCloseController = null;
        }
        super.onStop();
    }
}
