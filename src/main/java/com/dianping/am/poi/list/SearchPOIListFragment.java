/*
 * Map-backed result list for a keyword search of nearby shops, built on POIListMapFragment. The
 * keyword comes from the intent URI's "keyword" parameter. It is later replaced by searches typed
 * in the action bar's SearchView or picked from the SuggestionView's suggestions and history. Each
 * new keyword resets the inner Adapter, whose createRequest pages results by that keyword and the
 * origin mFrom. When no location is known at view creation, a progress dialog is shown, and
 * onLocationChanged later sets mFrom and loads the first page. The Adapter sends a statistics
 * event for a search with results and one for a search without, each at most once per search.
 */
package com.dianping.am.poi.list;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.am.poi.suggestion.POISuggestionAdapter;
import com.dianping.am.suggestion.SuggestionView;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.locationservice.LocationService;
import com.dianping.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchPOIListFragment extends POIListMapFragment {
    private static final String LOG_TAG = SearchPOIListFragment.class.getSimpleName();
    private SuggestionView mSuggestionView;
    private POISuggestionAdapter mSuggestionAdapter;
    private String mKeyword;
    /**
     * Set when the view was created with no location at all; onLocationChanged loads the page once
     * a location arrives and then clears this flag.
     */
    private boolean isNeedReLoad;
    /**
     * Set after that delayed load; the next error message the adapter accepts triggers one more
     * loadNewPage and clears this flag.
     */
    private boolean isReLoadPage;

    @Override
    public int layoutResId() {
        return R.layout.fragment_poi_search_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, savedInstanceState);
        mSuggestionView = (SuggestionView) view.findViewById(R.id.layout_poi_suggestion);

        mSuggestionAdapter = new POISuggestionAdapter(getActivity());
        // The suggestion adapter gets the origin coordinates from an existing mFrom first,
        // otherwise from the current location, otherwise not until onLocationChanged.
        if (mFrom != null) 
            mSuggestionAdapter.setLocation(mFrom.getDouble("OffsetLat"), mFrom.getDouble("OffsetLng"));
        else if (locationService().hasLocation()) {
            mFrom = locationService().location();
            mSuggestionAdapter.setLocation(mFrom.getDouble("OffsetLat"), mFrom.getDouble("OffsetLng"));
        }
        else{
                isNeedReLoad = true;
                showProgressDialog(getActivity().getString(R.string.tip_loading));
            }
        
        mSuggestionView.setAdapter(mSuggestionAdapter);

        return view;
    }
    
    @Override
    public void onLocationChanged(LocationService sender) {
        super.onLocationChanged(sender);
        // Only the first location after a start without one acts here; later updates just pass to
        // the superclass.
        if (sender.hasLocation() && isNeedReLoad) {
            dismissDialog();
            mFrom = sender.location();
            //重新加载页面
            mSuggestionAdapter.setLocation(mFrom.getDouble("OffsetLat"), mFrom.getDouble("OffsetLng"));
            ((POIListAdapter)getAdapter()).loadNewPage();
            isReLoadPage = true;
            isNeedReLoad = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);;

        Uri uri = getActivity().getIntent().getData();
        // Without intent data, mKeyword stays null and the title falls back to the generic
        // search-result text.
        if (uri != null)
            mKeyword = uri.getQueryParameter("keyword");

        setTitle(TextUtils.isEmpty(mKeyword) ? getResources().getString(R.string.tip_search_result) : mKeyword);

        mSuggestionView.clearFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getResources().getString(R.string.tip_search_shopname_input));
        final MenuItem item = menu.add(getResources()
                .getString(R.string.tip_action_search))
                .setIcon(R.drawable.ic_action_search)
                .setActionView(searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private String preQuery;

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Resubmitting the previous query does nothing while it is still the shown keyword.
                // preQuery lives in this listener, so it resets whenever the menu is rebuilt.
                if (query.equals(preQuery) && (TextUtils.isEmpty(query.trim()) || query.trim().equals(mKeyword)))
                    return false;
                // preQuery is recorded before the empty check, so a second blank submit in a row
                // returns false without showing the toast again.
                preQuery = query;

                String keyword = query.trim();
                if (TextUtils.isEmpty(keyword))
                    Toast.makeText(getActivity(), getResources().getString(R.string.tip_input_noempty), Toast.LENGTH_SHORT).show();
                else {
                    // mKeyword is set before collapsing, so the collapse listener titles the
                    // screen with the new keyword, and before reset, so the next request uses it;
                    // the keyword is then saved to suggestion history.
                    mKeyword = keyword;
                    item.collapseActionView();
                    ((POIListAdapter)getAdapter()).reset();

                    mSuggestionAdapter.getProvider().saveToHistory(keyword);
                }
                return true;
                        }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSuggestionAdapter.setKeyword(newText);
                // Typed text stays in the box only; mKeyword changes on a submit or an item click,
                // so collapsing keeps the last keyword as the title.
                return false;
            }
        });

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding shows the history in the suggestion panel and prefills the search box
                // with the current keyword.
                mSuggestionView.setVisibility(View.VISIBLE);
                mSuggestionView.showHistory();
                ((SearchView) item.getActionView()).onActionViewExpanded();
                ((SearchView) item.getActionView()).setQuery(mKeyword, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSuggestionView.setVisibility(View.GONE);
                setTitle(mKeyword);
                return true;
            }
        });
        // COLLAPSE_ACTION_VIEW lets the search box expand and collapse, which is what fires the
        // two listeners above.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        mSuggestionView.setOnSuggestionItemClickListener(new SuggestionView.OnSuggestionItemClickListener() {
            @Override
            public String onSuggestionItemClick(Object suggestion) {
                // A suggestion is a DPObject whose "Keyword" becomes the new search; that keyword
                // is also returned to the suggestion view.
                mKeyword = ((DPObject) suggestion).getString("Keyword");
                item.collapseActionView();
                ((POIListAdapter)getAdapter()).reset();
                return mKeyword;
            }

            @Override
            public void onHistoryItemClick(String history) {
                mKeyword = history;
                item.collapseActionView();
                ((POIListAdapter)getAdapter()).reset();
            }

            @Override
            public void onClearHistoryClick() {
                // Clearing history only closes the search box; the keyword and the results stay.
                item.collapseActionView();
            }

            @Override
            public boolean isNeedConfirmWhenClearHistory() {
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String creatEmptyMessage() {
        // Builds the empty-list text from the quoted address of mFrom, the no-result phrase and
        // the quoted keyword, so mFrom must be set.
        return "\"" + mFrom.getString("Address") + "\"" + getResources().getString(R.string.tip_arrondme_no) + "\"" + mKeyword + "\"";
    }
    
    @Override
    protected BasicAdapter creatAdapter() {
        return new Adapter();
    }
    
    class Adapter extends POIListAdapter {
        boolean hasStatInSession = false; //确保一次搜索会话内只统计一次有结果的事件
        boolean hasNoResultStatInSession = false;
        
        Adapter() {
            super();
        }

        /** A new search: each statistics event may be sent once again. */
        @Override
        public void reset() {
            hasStatInSession = false;
            hasNoResultStatInSession = false;
            super.reset();
        }
        
        @Override
        public int getCount() {
            // For example, count 1 with mErrorMsg set sends the event with 0, while count 3 sends
            // it with 1. Count 1 with no error sends 1 only once mIsEnd is true, and otherwise
            // sends nothing yet.
            int count = super.getCount();
            // No rows, or one row alongside an error, counts as no result and is reported once per
            // search. A success needs more than one row, or the last page with at least one.
            if(count == 0 || (count == 1 && mErrorMsg != null)) {
                if (!hasNoResultStatInSession) {
                    statisticsEvent("nearby", "nearby_keyword", mKeyword, 0);
                    hasNoResultStatInSession = true;
                }
            } else if((mIsEnd && count > 0 || count > 1) && !hasStatInSession) {
                statisticsEvent("nearby", "nearby_keyword", mKeyword, 1);
                hasStatInSession = true;
            }
            
            return count;
        }
        
        @Override
        public void setErrorMsg(String msg) {
            // Error messages are dropped while a managed dialog is showing. After the delayed
            // first load, the first accepted error starts one more load.
            if (managedDialog == null || !managedDialog.isShowing()) {
                super.setErrorMsg(msg);
                if (isReLoadPage) {
                    loadNewPage();
                    isReLoadPage = false;
                }
            }
        }
        
        @Override
        public MApiRequest createRequest() {
            String url = null;
            try {
                // Pages hold 15 shops; a missing mKeyword is sent as an empty keyword.
                url = "http://yp.api.example/searchshop.yp?keyword="
                        + URLEncoder.encode(mKeyword == null ? "" : mKeyword, "utf-8") + "&pagenumber="
                        + getNextPage() + "&pagesize=15";
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "url encode failed with the keyword:'"
                        + mKeyword + "'", e);
            }

            StringBuilder sb = new StringBuilder().append(url);
            // Coordinates are appended only when an origin is known; otherwise the request carries
            // just the keyword and the paging values.
            if (mFrom != null)
                sb.append("&lat=" + mFrom.getDouble("OffsetLat") + "&lng="
                        + mFrom.getDouble("OffsetLng"));

            return BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
        }
    }

}
