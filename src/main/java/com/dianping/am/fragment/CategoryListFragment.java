/*
 * Shows a location bar above a pull-to-refresh list of home categories, and lets the user search
 * or open a category near the current coordinates. The list starts from a fixed default set and is
 * replaced when the gethomecategories request returns an array. Location updates store mLat/mLng,
 * request categories and, once LocalBar reports LOCATE_SUCCESS, hide the bar after 2 seconds.
 * Delayed work runs on a Timer thread inside DelayCloseController, which posts a message to
 * mHandler, so the bar and request changes happen on the handler's thread. A failed request is
 * retried after 3 seconds, up to mRetryTimes times. After the user picks an address by hand,
 * mManualLocateFlag stops later location updates from overwriting the chosen coordinates.
 */
package com.dianping.am.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.activity.MainActivity;
import com.dianping.am.adapter.HomeCategoryAdapter;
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
import com.dianping.widget.pulltorefresh.ILoadingLayout;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment: 分类列表页
 * 【显示内容】分两部分：
 * 1.显示当前位置的地址栏，从 PullToRefresh 下拉可以重新显示。
 * 2.主分类列表：点击可以进行下钻。
 */
public class CategoryListFragment extends NovaFragment implements MApiRequestHandler,
        LocationListener, View.OnClickListener, LocalBar.OnStartRelocateListener {

    private static final String TAG = CategoryListFragment.class.getSimpleName();
    /**
     * These two values serve as Message.what codes: DelayCloseController sends one of them and
     * mHandler dispatches on it.
     */
    private static final int DELAY_CLOSE_LOCATE_VIEW_FLAG = 0;
    private static final int DELAY_REQUEST_FLAG = 1;
    /**
     * Matches the location picker's result in onActivityResult; results with any other request
     * code are ignored.
     */
    private static final int REQ_CODE_SELECT_LOCATION = 101;

    private View view;
    private HomeCategoryAdapter mAdapter;
    private LocalBar mLocalBar;
    private ButtonSearchBar mBtnSearchBar;

    //拖动ListView布局
    private PullToRefreshListView mCategoryListView;
    private LinearLayout mRefreshTextLayout;
    private FrameLayout mRefreshImageLayout;

    /**
     * Both stay 0.0 until a location update or a manual pick sets them; they go into the category
     * URL and into every intent this fragment starts.
     */
    private double mLat;
    private double mLng;

    /**
     * Set to true in onActivityResult after a manual address pick, and set back to false only when
     * the user confirms relocation in onStartRelocate.
     */
    private boolean mManualLocateFlag = false;

    //请求的后台URL
    private MApiRequest mGetHomeCategoriesRequest;

    //分类选择和分类下钻的相关变量
    private ItemClickListener itemClickListener;

    //延迟关闭地址栏、延迟重试HomeCategories的控制器
    private DelayCloseController delayCloseController;
    /**
     * Only one retry task is kept at a time; onDestroy cancels it.
     */
    private DelayCloseController delayRequestController;

    //延迟关闭地址栏、延迟重试HomeCategories所使用的handler和messagequeue
    private Handler mHandler = new Handler() {
        // Runs on the handler's thread. The retry counter drops even when requestHomeCategories
        // skips the request because a full list is already held. Starting from 3, at most three
        // retries happen, and later retry messages do nothing.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_CLOSE_LOCATE_VIEW_FLAG:
                    hideLocalBar();
                    break;
                case DELAY_REQUEST_FLAG:
                    if (mRetryTimes > 0) {
                        requestHomeCategories();
                        mRetryTimes--;
                    }
                    break;

            }
        }
    };

    /**
     * loadingLayoutHeight is read from the refresh text layout in initPullToRefresh.
     */
    int loadingLayoutHeight;
    int localBarHeight;
    /**
     * Built only on HONEYCOMB and later, and used only behind the same version check, so it stays
     * null on older devices.
     */
    ValueAnimator moveUpAnimator;

    // 主分类列表数据
    private static final DPObject[] defaultCategoryObjects = new DPObject[17];
    /**
     * Null until a request returns a DPObject array; requestHomeCategories checks its length to
     * decide whether to request again.
     */
    DPObject[] mHomeCategoryObjects;
    static {
        // Three top-level groups have parent 0 (-100, -101, -102), and each child names its group
        // as parent. For example, id -1 "银行" sits under -100 "生活服务", and -102 "全部分类" has no
        // children here.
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
     * Builds an immutable DPObject through edit()/generate() with the ID, ParentID and Name fields
     * that the adapter reads.
     */
    private static DPObject generateCategoryObject(int id, int parentId, String name) {
        return new DPObject().edit().putInt("ID", id).putInt("ParentID", parentId).putString("Name", name).generate();
    }

    /**
     * 初始化各个控件
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before the request because onRequestFinish writes to mAdapter, which
        // initView creates. At this point mLat and mLng are still 0.0, so the first request
        // carries those coordinates.
        view = inflater.inflate(R.layout.fragment_category_list, container, false);

        initView();
        requestHomeCategories();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        statisticsEvent("index", "index_show", "", 0);
    }

    /**
     * Cancels a pending retry so it does not request for this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delayRequestController != null) {
            delayRequestController.cancel();
            delayRequestController = null;
        }
        mHandler.removeMessages(DELAY_REQUEST_FLAG);
    }

    /**
     * The local bar and list must be looked up before the animation and showLocalBar use them. The
     * location refresh later leads to onLocationChanged, and the adapter shows the defaults until
     * the server list arrives.
     */
    private void initView() {
        initLocalBar();
        initPullToRefresh();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initAnimation();
        }
        initTitleBar();

        showLocalBar();

        locationService().refresh();
        itemClickListener = new ItemClickListener();
        mAdapter = new HomeCategoryAdapter(getActivity(), defaultCategoryObjects);
        mCategoryListView.setAdapter(mAdapter);
        mCategoryListView.setOnItemClickListener(itemClickListener);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initAnimation() {
        // Uses the bar's declared layout height rather than its measured height, so the animation
        // runs from that value down to 0.
        int height = mLocalBar.getLayoutParams().height;
        moveUpAnimator = ValueAnimator.ofInt(height, 0);
        moveUpAnimator.setDuration(250);
        // 逐帧更新列表的顶部边距
        moveUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                // 获取改变后的值
                Integer animatedValue = (Integer) va.getAnimatedValue();
                // 设置ListView顶部边距
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mCategoryListView.getLayoutParams();
                // The cast holds because showLocalBar has already given the list FrameLayout
                // params, which extend MarginLayoutParams.
                marginLayoutParams.topMargin = animatedValue;
                mCategoryListView.setLayoutParams(marginLayoutParams);
            }
        });
        moveUpAnimator.setTarget(mCategoryListView);
    }

    /**
     * 地址栏
     */
    private void initLocalBar() {
        // Registers this fragment for relocate callbacks and fills the bar from the current
        // location service state.
        mLocalBar = (LocalBar) view.findViewById(R.id.localbar);
        mLocalBar.setOnStartRelocateListener(this);
        mLocalBar.setvalue(locationService());
    }

    /**
     * 下拉区域
     */
    private void initPullToRefresh() {
        mCategoryListView = (PullToRefreshListView) view.findViewById(R.id.home_category_list);
        // BOTH allows pulls from either end. The header labels are blanked below and the footer is
        // made transparent, so neither shows the library's default text.
        mCategoryListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The first proxy covers only the start (header) layout and the second only the end
        // (footer) layout.
        ILoadingLayout loadingLayoutProxy = mCategoryListView.getLoadingLayoutProxy(true, false);
        loadingLayoutProxy.setPullLabel("");
        loadingLayoutProxy.setRefreshingLabel("");
        loadingLayoutProxy.setReleaseLabel("");
        loadingLayoutProxy.setTextTypeface(Typeface.DEFAULT);

        ILoadingLayout mFooterLoadingLayout = mCategoryListView.getLoadingLayoutProxy(false, true);
        mFooterLoadingLayout.setLoadingDrawable(getResources().getDrawable(R.drawable.transparent));
        mFooterLoadingLayout.setLoadingLayoutBackground(getResources().getDrawable(R.drawable.transparent));

        mRefreshTextLayout = (LinearLayout) view.findViewById(R.id.pull_to_refresh_text_layout);
        TextView text = (TextView) mRefreshTextLayout.findViewById(R.id.pull_to_refresh_text);
        text.setTextColor(getResources().getColor(R.color.am_deep_gray));
        // The custom text layout is shown and the image layout hidden; loadingLayoutHeight takes
        // the text layout's declared height.
        mRefreshTextLayout.setVisibility(View.VISIBLE);

        mRefreshImageLayout = (FrameLayout) view.findViewById(R.id.pull_to_refresh_image_layout);
        mRefreshImageLayout.setVisibility(View.GONE);
        loadingLayoutHeight = mRefreshTextLayout.getLayoutParams().height;

        mCategoryListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            // 监听ListView滑动显示地址栏
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, com.dianping.widget.pulltorefresh.PullToRefreshBase.State state, com.dianping.widget.pulltorefresh.PullToRefreshBase.Mode direction) {
                // Pulling from the start far enough to release shows the bar and cancels any
                // pending hide. When the pull resets, the hide timer is armed again, but only if
                // the bar is in LOCATE_SUCCESS.
                Log.d("debug_refresh","state="+state);
                if (state == com.dianping.widget.pulltorefresh.PullToRefreshBase.State.RELEASE_TO_REFRESH && direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                    cancelHideLocalBar();
                    showLocalBar();
                }
                if (state == com.dianping.widget.pulltorefresh.PullToRefreshBase.State.RESET && direction == PullToRefreshBase.Mode.PULL_FROM_START) {
                    delayHideLoationBarWhenLocateSuccess();
                }
            }
        });
    }


    /**
     * 初始化 titlebar 组件，设置相关事件
     */
    private void initTitleBar() {

        // 设置右边图标，启动 设置 的 Activity
        ImageView righticon = (ImageView) view.findViewById(R.id.right_title_button);
        // The settings screen receives the current coordinates as extras.
        righticon.setImageResource(R.drawable.navibar_setting);
        righticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statisticsEvent("index", "index_setting", "", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://setting"));
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            }
        });

        //设置内部搜索栏
        mBtnSearchBar = (ButtonSearchBar) view.findViewById(R.id.button_search_bar);
        mBtnSearchBar.setHint(R.string.tip_search_shopname);
        // The no-argument callback opens the search fragment in the host activity, and the cast
        // requires that host to be MainActivity. The word callback starts a shop search with no
        // category.
        mBtnSearchBar.setButtonSearchBarListener(new ButtonSearchBar.ButtonSearchBarListener() {
            @Override
            public void onSearchRequested() {
                statisticsEvent("index", "index_keyword_click", "", 0);
                Bundle bundle = new Bundle();
                bundle.putDouble("lat", mLat);
                bundle.putDouble("lng", mLng);
                ((MainActivity) getActivity()).showSearchFragment(bundle);
            }

            @Override
            public void onSearchRequested(String word) {
                startSearchShopActivity(null, word);
            }
        });
    }


    /**
     * 调用 gethomecategories 获取主分类
     */
    private void requestHomeCategories() {
        // 尚未获取到完整分类列表时才请求
        if (mHomeCategoryObjects == null || mHomeCategoryObjects.length <= 10) {
            // Requests only while no list is held or the held list has 10 items or fewer. A
            // 17-item reply stops further requests; an 8-item reply allows one more on the next
            // location update or retry. Each call replaces mGetHomeCategoriesRequest, so
            // onRequestFinish accepts only the latest request. The doubles are appended as text,
            // for example 31.2 becomes "lat=31.2".
            StringBuilder getHomeCategoriesUrl = new StringBuilder();
            getHomeCategoriesUrl.append(getString(R.string.host));
            getHomeCategoriesUrl.append("gethomecategories.yp")
                    .append("?lat=").append(mLat)
                    .append("&lng=").append(mLng);
            mGetHomeCategoriesRequest = BasicMApiRequest.mapiGet(getHomeCategoriesUrl.toString(), CacheType.DAILY);
            mapiService().exec(mGetHomeCategoriesRequest, this);
        }
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        // A manual address makes this method ignore the service's coordinates and the bar text; it
        // only re-arms the hide timer.
        super.onLocationChanged(sender);

        // 用户手工地址
        if (mManualLocateFlag) {
            delayHideLoationBarWhenLocateSuccess();
        } else {
            if (sender.hasLocation()) {
                // 正确获取定位信息
                try {
                    // Uses the offset coordinates. If decoding fails, only a log line is written
                    // and mLat/mLng keep their previous values.
                    Location location = sender.location().decodeToObject(Location.DECODER);
                    mLat = location.offsetLatitude();
                    mLng = location.offsetLongitude();

                    requestHomeCategories();
                    delayHideLoationBarWhenLocateSuccess();
                } catch (ArchiveException e) {
                    Log.e(TAG, "location decode Error!");
                }
            } else {
                // With no location the bar stays visible. A negative status also shows a dialog
                // whose confirm button opens the manual location picker.
                cancelHideLocalBar();

                if (sender.status() < 0) {
                    // 未能获取定位信息
                    new AlertDialog.Builder(getActivity())
                            .setTitle("无法定位")
                            .setMessage("是否手工定位？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onManualRelocate();
                                }
                            })
                            .setNegativeButton("否", null)
                            .show();
                }
            }
            // Refreshes the bar from the service in both automatic branches.
            mLocalBar.setvalue(sender);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //                                                                                //
    //                           接口实现                                               //
    //          MApiRequestHandler, LocationListener, OnClickListener 等            //
    //                                                                                //
    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // The identity check drops replies to replaced requests. A result that is not a DPObject
        // array is ignored and the current list stays.
        if (req == mGetHomeCategoriesRequest) {
            mGetHomeCategoriesRequest = null;
            if (resp.result() instanceof DPObject[]) {
                mHomeCategoryObjects = (DPObject[]) resp.result();
                mAdapter.setValue(mHomeCategoryObjects);
                mCategoryListView.setOnItemClickListener(itemClickListener);
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // The toast appears for any failed request, but a retry is scheduled only for the current
        // category request.
        Toast.makeText(getActivity(), "请求失败，请检查网络", Toast.LENGTH_LONG).show();
        if (req == mGetHomeCategoriesRequest) {
            mGetHomeCategoriesRequest = null;
            delayReRequestCategory();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 实现 ListView 组件的 onItemClick 的事件
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The row's view id decides the action: the all-categories row opens the full category
         * screen, and any other row searches by that row's category.
         */
        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long rowid) {
            Log.d("debug_click","position="+position);
            if (view.getId() == R.id.all_categories) {
                statisticsEvent("index", "index_more", "", 0);
                // 显示所有分类
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://show_all_categories"));
                // 传递经纬度
                intent.putExtra("lat", mLat);
                intent.putExtra("lng", mLng);
                startActivity(intent);
            } else {
                // 显示子分类
                startSearchShopActivity(view, "");
            }
        }
    }

    /**
     * The category id and name are read from the item_id and item_text views inside the given
     * view, and stay empty when no view is given. The keyword is empty for a plain category tap.
     */
    private void startSearchShopActivity(View view, String keyword) {
        // The String casts require both text views to hold plain String text. The address extra
        // comes from the bar, and manualLocate tells the search screen whether the coordinates
        // were picked by hand.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://shop_search"));

        String categoryId = "";
        String categoryName = "";
        if (view != null) {
            TextView idTextView = (TextView) view.findViewById(R.id.item_id);
            TextView nameTextView = (TextView) view.findViewById(R.id.item_text);

            categoryId = (String) idTextView.getText();
            categoryName = (String) nameTextView.getText();
        }

        intent.putExtra("categoryId", categoryId);
        intent.putExtra("lat", mLat);
        intent.putExtra("lng", mLng);
        intent.putExtra("address", mLocalBar.getAddress());
        intent.putExtra("manualLocate",mManualLocateFlag);
        intent.putExtra("categoryName", categoryName);
        intent.putExtra("keyword", keyword);
        // The statistics event is tagged with the category id, which is empty for a keyword
        // search.
        statisticsEvent("index", "index_nearby", categoryId, 0);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results leave the current location untouched.
        if ((Activity.RESULT_OK == resultCode) && (requestCode == REQ_CODE_SELECT_LOCATION)) {
            // The bar is shown and the flag set before the new coordinates are stored. Missing
            // lat/lng extras fall back to 0. The bar hides only if LocalBar reports LOCATE_SUCCESS
            // after setValue.
            statisticsEvent("index", "index_modify_address_submit", "", 0);

            showLocalBar();  // 显示地址栏
            mManualLocateFlag = true; // 表示人工选择了地址
            mLocalBar.setValue(data.getStringExtra("address"));
            mLat = data.getDoubleExtra("lat", 0);
            mLng = data.getDoubleExtra("lng", 0);
            delayHideLoationBarWhenLocateSuccess();
        }
    }

    ////////////////////////////////////////////////
    //             LocalBarListener
    ///////////////////////////////////////////////
    @Override
    public void onStartRelocate() {
        // After a manual pick, relocation needs confirmation. Confirming clears the flag, so the
        // next location update can overwrite the manual coordinates, and the bar is set to its
        // locating state before the refresh.
        if (mManualLocateFlag) {// 人工定位
            new AlertDialog.Builder(getActivity())
                    .setTitle("你已经自定义位置")
                    .setMessage("确定重新定位？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mManualLocateFlag = false;
                            mLocalBar.setOnLocating();
                            cancelHideLocalBar();
                            locationService().refresh();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {// 点击定位按钮
            // The bar stays visible while the refresh is in progress; onLocationChanged decides
            // later whether it hides.
            cancelHideLocalBar();
            locationService().refresh();
        }
    }


    @Override
    public void onManualRelocate() {
        // The picker's result returns through onActivityResult under REQ_CODE_SELECT_LOCATION.
        statisticsEvent("index", "index_modify_address", "", 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationlist"));
        startActivityForResult(intent, REQ_CODE_SELECT_LOCATION);
    }


    //////////////////////////////////////////////////////////////////
    //              延迟关闭地址栏、定位失败重新请求分类
    ////////////////////////////////////////////////////////////////
    private class DelayCloseController extends TimerTask {
        /**
         * Each instance owns its own Timer. java.util.Timer refuses to schedule a task twice, so
         * callers create a new instance each time. run() sends the flag to mHandler so UI work
         * leaves the timer thread, then cancels its timer to end that thread.
         */
        private Timer timer = new Timer();
        /**
         * Must be set before scheduling. The default of 0 equals DELAY_CLOSE_LOCATE_VIEW_FLAG.
         */
        private int actionFlags = 0;

        public void setCloseFlags(int flag) {
            this.actionFlags = flag;
        }

        @Override
        public boolean cancel() {
            timer.cancel();
            return super.cancel();
        }

        @Override
        public void run() {
            Message messageFinish = new Message();
            messageFinish.what = this.actionFlags;
            mHandler.sendMessage(messageFinish);
            timer.cancel();
        }
    }

    /**
     * 延迟关闭地址栏
     */
    private void delayHideLoationBarWhenLocateSuccess() {
        // Any pending hide is cancelled first, so at most one hide timer runs. Nothing is
        // scheduled unless the bar reports LOCATE_SUCCESS.
        if (delayCloseController != null) {
            delayCloseController.cancel();
            delayCloseController = null;
        }
        if (mLocalBar.getState() == LocalBar.State.LOCATE_SUCCESS) {
            delayCloseController = new DelayCloseController();
            delayCloseController.setCloseFlags(DELAY_CLOSE_LOCATE_VIEW_FLAG);
            delayCloseController.timer.schedule(delayCloseController, 2000L);
        }
    }

    /**
     * 重新请求主分类的剩余次数
     */
    private int mRetryTimes = 3;

    /**
     * 取消地址栏关闭
     */
    private void cancelHideLocalBar() {
        // Cancelling the hide also shows the bar, so a bar already hidden comes back.
        if (delayCloseController != null) {
            delayCloseController.cancel();
            delayCloseController = null;
        }
        showLocalBar();
    }

    /**
     * 重新请求主分类
     */
    private void delayReRequestCategory() {
        // Replaces any pending retry with a new 3-second one. The retry count is checked only when
        // the message arrives, so this still schedules after retries run out; the message then
        // does nothing.
        if (delayRequestController != null) {
            delayRequestController.cancel();
            delayRequestController = null;
        }
        delayRequestController = new DelayCloseController();
        delayRequestController.setCloseFlags(DELAY_REQUEST_FLAG);
        delayRequestController.timer.schedule(delayRequestController, 3000L);
    }

    private void showLocalBar() {
        // Shows the bar first so the list can move below it through the params set next.
        mLocalBar.setVisibility(View.VISIBLE);
        int height = mLocalBar.getLayoutParams().height;
        // The top margin equals the bar height so the list sits just below the bar. New params
        // replace any margin left by the move-up animation.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, height, 0, 0);
        lp.gravity = Gravity.TOP;
        mCategoryListView.setLayoutParams(lp);
    }

    private void hideLocalBar() {
        // On HONEYCOMB and later, the list's top margin animates from the bar's height to 0 over
        // 250 ms; on older versions it jumps to 0 at once.
        mLocalBar.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            moveUpAnimation();
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            mCategoryListView.setLayoutParams(lp);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void moveUpAnimation() {
        // Starts from the bar's declared height each time, whatever the list's current margin is.
        moveUpAnimator.start();
    }
}
