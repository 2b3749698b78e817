/*
 * Lets the user pick a category from a two-level list and returns the choice to the calling
 * activity. onCreate reads cid, lat and lng from the launching intent's URI, and onActivityCreated
 * sends a single category request. onRequestFinish splits the reply into mains and subs, builds a
 * sub list for each main that starts with a synthetic all entry, and then fills both lists.
 * Tapping a main row shows its subs; tapping a sub row sets RESULT_OK with cid and cname and
 * finishes the activity. The adapters come from the creatMainAdapter and creatSubAdapter hooks and
 * are used from onRequestFinish onward.
 */
package com.dianping.am.poi.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dianping.am.R;
import com.dianping.am.base.FilterFragment;
import com.dianping.am.util.Utils;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryFilterFragment extends FilterFragment implements MApiRequestHandler,
        AdapterView.OnItemClickListener {
    private MainFilterAdapter mMainFilterAdapter;
    private SubFilterAdapter mSubFilterAdapter;
    /**
     * Mains are the reply entries with ParentID 0; every other entry goes into mSubCategoryItems.
     */
    private ArrayList<DPObject> mMainCategoryItems = new ArrayList<DPObject>();
    private ArrayList<DPObject> mSubCategoryItems = new ArrayList<DPObject>();
    /**
     * Each main maps to its own sub list; lookups pass main instances taken from
     * mMainCategoryItems or the main adapter.
     */
    private HashMap<DPObject, ArrayList<DPObject>> mCategoryItemsMap = new HashMap<DPObject, ArrayList<DPObject>>();
    /**
     * Category to preselect; stays 0 when the URI has no cid.
     */
    private int mSelectedCategoryId;
    private double mLat;
    private double mLng;
    private MApiRequest mReq;

    public CategoryFilterFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.tip_more_caregory));
        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            if (!TextUtils.isEmpty(data.getQueryParameter("cid"))) {
                // Integer.valueOf throws NumberFormatException for a non-numeric cid.
                mSelectedCategoryId = Integer.valueOf(data.getQueryParameter("cid"));
            }
            // When a URI is present, lat and lng are required: a missing parameter passes null to
            // Double.valueOf, which throws.
            mLat = Double.valueOf(data.getQueryParameter("lat"));
            mLng = Double.valueOf(data.getQueryParameter("lng"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMainListView.setOnItemClickListener(this);
        mSubListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sent after onViewCreated has wired both lists, because the reply handler fills their
        // adapters.
        requestData();
    }

    @Override
    public void onDestroy() {
        if (mReq != null) {
            mapiService().abort(mReq, this, true);
        }
        super.onDestroy();
    }

    private void requestData() {
        if (mReq != null) {
            mapiService().abort(mReq, this, true);
        }
        // %s formats the doubles through their toString, so 0 is written as 0.0.
        String url = String.format("http://places.example/getmaincategories.yp?&lat=%s&lng=%s", mLat, mLng);
        mReq = BasicMApiRequest.mapiGet(url, CacheType.PERSISTENT);
        mapiService().exec(mReq, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DPObject item = (DPObject) parent.getItemAtPosition(position);
        // Both lists share this listener, so the list id decides whether a tap opens a main's subs
        // or picks a sub.
        if (parent.getId() == R.id.list1) {
            mMainFilterAdapter.setSelectItem(position);
            mMainFilterAdapter.notifyDataSetInvalidated();
            // No sub is preselected when switching to another main.
            showSubItemDropdownList(mCategoryItemsMap.get(item), null);
        } else if (parent.getId() == R.id.list2) {
            // Picking the synthetic all entry returns the main's own ID, because that entry copies
            // it.
            finishWithResult(item);
        }
    }

    private void finishWithResult(DPObject item) {
        Intent intent = new Intent();
        intent.putExtra("cid", item.getInt("ID"));
        intent.putExtra("cname", item.getString("Name"));
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Preselects from cid when it matches a main or a sub's parent; otherwise it selects the first
     * main and shows its subs with none selected.
     */
    private void showMainItemDropdownList() {
        DPObject main = findMainItem(mSelectedCategoryId);
        mMainFilterAdapter.setData(mMainCategoryItems);

        if (main != null) {
            ArrayList<DPObject> subs = mCategoryItemsMap.get(main);
            DPObject sub = findSubItem(mSelectedCategoryId);
            showSubItemDropdownList(subs, sub);
        } else {
            mMainFilterAdapter.setSelectItem(0);
            // Expects the reply to contain at least one main category.
            main = mMainCategoryItems.get(0);
            ArrayList<DPObject> subs = mCategoryItemsMap.get(main);
            mSubFilterAdapter.setData(subs);
        }
    }

    private void showSubItemDropdownList(ArrayList<DPObject> subItems, DPObject selectedItem) {
        mSubFilterAdapter.setData(subItems, selectedItem);
    }

    private DPObject findMainItem(int id) {
        // Negative ids select nothing.
        if (id < 0)
            return null;

        // Resolved through a sub when one matches: the main is the one whose ID equals that sub's
        // ParentID. Otherwise the id is matched against the mains' own IDs. Also selects that main row.
        DPObject sub = findSubItem(id);
        // For example, id 12 for a sub with ParentID 3 gives parentId 3 and highlights main 3; id
        // 3 with no matching sub stays 3 and matches main 3 directly.
        int parentId = sub != null ? sub.getInt("ParentID") : id;
        int pos = 0;
        for (DPObject m : mMainCategoryItems) {
            // The main adapter's getId is used for both lists; both adapters read the same ID
            // field.
            if (parentId == mMainFilterAdapter.getId(m)) {
                mMainFilterAdapter.setSelectItem(pos);
                return m;
            }
            pos++;
        }
        return null;
    }

    private DPObject findSubItem(int id) {
        int pos = 0;
        for (DPObject s : mSubCategoryItems) {
            if (id == mMainFilterAdapter.getId(s)) {
                // Side effect: highlights the matching sub row. The synthetic all entries are not
                // in mSubCategoryItems, so they are never matched here.
                mSubFilterAdapter.setSelectItem(pos);
                return s;
            }
            pos++;
        }
        return null;
    }

    @Override
    protected FilterAdapter creatMainAdapter() {
        mMainFilterAdapter = new MainFilterAdapter();
        return mMainFilterAdapter;
    }

    @Override
    protected FilterAdapter creatSubAdapter() {
        mSubFilterAdapter = new SubFilterAdapter();
        return mSubFilterAdapter;
    }

    class MainFilterAdapter extends FilterAdapter {
        @Override
        protected int getFilterItemLayout() {
            return R.layout.list_item_filter_main;
        }

        @Override
        protected String getName(int position) {
            return getItem(position).getString("Name");
        }

        @Override
        public int getId(DPObject item) {
            return item.getInt("ID");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView im = (ImageView) view.findViewById(R.id.ic_main_category);
            if (im != null) {
                DPObject item = getItem(position);
                int resId = Utils.getCategoryIconId(getId(item));
                im.setImageResource(resId);
            }
            // Setting resource 0 removes the background from a recycled row that was highlighted
            // before.
            if (selectedItem == position) {
                view.setBackgroundResource(R.drawable.filter_main_selected);
            } else {
                view.setBackgroundResource(0);
            }
            return view;
        }
    }

    class SubFilterAdapter extends FilterAdapter {
        @Override
        protected int getFilterItemLayout() {
            return R.layout.list_item_filter_sub;
        }

        @Override
        protected String getName(int position) {
            return getItem(position).getString("Name");
        }

        @Override
        public int getId(DPObject item) {
            return item.getInt("ID");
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
        // A non-array result leaves the lists empty, and onRequestFailed does nothing either.
        if (resp.result() instanceof DPObject[]) {
            DPObject[] categoryNavs = (DPObject[]) resp.result();
            if (categoryNavs != null) {
                for (DPObject category : categoryNavs) {
                    if (category.getInt("ParentID") == 0) {
                        mMainCategoryItems.add(category);
                    } else {
                        mSubCategoryItems.add(category);
                    }
                }
                for (DPObject main : mMainCategoryItems) {
                    ArrayList<DPObject> subCategorys = new ArrayList<DPObject>();
                    mCategoryItemsMap.put(main, subCategorys);
                    // Only mains whose ID is not Integer.MIN_VALUE get the synthetic entry.
                    if (main.getInt("ID") != Integer.MIN_VALUE) {// 是否有“全部”分类
                        // For example, main ID 3 named Food gives an entry with ID 3, Name 全部Food
                        // and ParentID 3, carrying the main's icon, distance and search
                        // parameters.
                        DPObject all = new DPObject().edit().putInt("ID", main.getInt("ID"))
                                .putString("Name", "全部" + main.getString("Name"))
                                .putInt("ParentID", main.getInt("ID"))
                                .putString("FavIcon", main.getString("FavIcon"))
                                .putInt("Distance", main.getInt("Distance"))
                                .putString("SearchPara", main.getString("SearchPara")).generate();
                        subCategorys.add(all);
                    }

                    // Subs keep the order of the reply, after the synthetic entry.
                    for (DPObject sub : mSubCategoryItems) {
                        if (main.getInt("ID") == sub.getInt("ParentID")) {
                            subCategorys.add(sub);
                        }
                    }
                }
                // Runs only after every main has its sub list, since preselection reads the map.
                showMainItemDropdownList();
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
    }
}
