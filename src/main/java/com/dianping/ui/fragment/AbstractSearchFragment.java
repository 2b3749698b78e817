package com.dianping.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.app.NovaFragment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyword search screen (layout base_search_layout): the search box, a back button, a button
 * that clears the box, and one list. While the box holds text the list shows the suggestions the
 * subclass's createRequest(keyword) returns (a DPObject[] whose items have "Keyword" and maybe
 * "Count"); while it is empty the list shows the search history, newest first, with a last row
 * that clears it. Picking a row or submitting the box calls search(DPObject) with an object whose
 * "Keyword" is the chosen text; search() saves the keyword to the history, which is kept in the
 * SharedPreferences file named by getFileName().
 */
public abstract class AbstractSearchFragment extends NovaFragment {

    /** Key of the history (a JSON array of keywords, newest first) in the getFileName() file. */
    private static final String HISTORY_KEY = "history";
    private static final int MAX_HISTORY = 20;

    protected EditText searchEditText;

    private View clearButton;
    private ListView listView;
    private final SearchAdapter adapter = new SearchAdapter();

    private MApiRequest suggestRequest;
    private final MApiRequestHandler suggestHandler = new MApiRequestHandler() {
        @Override
        public void onRequestStart(MApiRequest req) {
        }

        @Override
        public void onRequestProgress(MApiRequest req, int count, int total) {
        }

        @Override
        public void onRequestFinish(MApiRequest req, MApiResponse resp) {
            if (req != suggestRequest) {
                return;
            }
            suggestRequest = null;
            Object result = resp.result();
            adapter.setSuggestions(result instanceof DPObject[] ? (DPObject[]) result
                    : new DPObject[0]);
        }

        @Override
        public void onRequestFailed(MApiRequest req, MApiResponse resp) {
            if (req != suggestRequest) {
                return;
            }
            suggestRequest = null;
            // No suggestions for this text; the history shows only while the box is empty.
            adapter.setSuggestions(new DPObject[0]);
        }
    };

    /**
     * The suggestion request for the given non-empty text, or null to ask nothing.
     */
    public abstract MApiRequest createRequest(String keyword);

    /**
     * Name of the SharedPreferences file that holds this screen's search history.
     */
    public abstract String getFileName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_search_layout, container, false);

        searchEditText = (EditText) view.findViewById(R.id.search_edit);
        clearButton = view.findViewById(R.id.search_clear);
        listView = (ListView) view.findViewById(R.id.base_search_content);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onKeywordChanged(s.toString().trim());
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        submit();
                    }
                    return true;
                }
                return false;
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof DPObject) {
                    search((DPObject) item);
                } else {
                    clearHistory();
                }
            }
        });

        onKeywordChanged("");
        searchEditText.requestFocus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the history, which the last pick may have changed.
        if (searchEditText != null && searchEditText.getText().toString().trim().length() == 0) {
            adapter.setHistory(loadHistory());
        }
    }

    @Override
    public void onDestroyView() {
        abortRequest();
        hideKeyboard();
        super.onDestroyView();
    }

    /**
     * Called with the picked suggestion or history item, or a DPObject with the submitted
     * "Keyword". Saves the keyword to the history and hides the keyboard; when the screen was put
     * on its host's back stack and the host goes on, the screen is popped off it.
     */
    protected void search(DPObject key) {
        if (key != null) {
            saveHistory(key.getString("Keyword"));
        }
        hideKeyboard();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded()) {
            FragmentManager fm = getFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }
    }

    /**
     * The back button of the search bar: hides the keyboard and pops the screen off its host's
     * back stack, if it is on one.
     */
    protected void onBackPress() {
        abortRequest();
        hideKeyboard();
        if (isAdded()) {
            FragmentManager fm = getFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        }
    }

    private void submit() {
        String text = searchEditText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        search(new DPObject().edit().putString("Keyword", text).generate());
    }

    private void onKeywordChanged(String text) {
        if (clearButton != null) {
            clearButton.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        }
        abortRequest();
        if (text.length() == 0) {
            adapter.setHistory(loadHistory());
            return;
        }
        MApiService service = mapiService();
        MApiRequest req = createRequest(text);
        if (service == null || req == null) {
            return;
        }
        suggestRequest = req;
        service.exec(req, suggestHandler);
    }

    private void abortRequest() {
        MApiRequest req = suggestRequest;
        suggestRequest = null;
        if (req != null) {
            MApiService service = mapiService();
            if (service != null) {
                service.abort(req, suggestHandler, true);
            }
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null || searchEditText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    private SharedPreferences historyPreferences() {
        Activity activity = getActivity();
        return activity == null ? null
                : activity.getSharedPreferences(getFileName(), Context.MODE_PRIVATE);
    }

    /**
     * The saved keywords, newest first.
     */
    private List<String> loadHistory() {
        List<String> list = new ArrayList<String>();
        SharedPreferences prefs = historyPreferences();
        String stored = prefs == null ? null : prefs.getString(HISTORY_KEY, null);
        if (TextUtils.isEmpty(stored)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                String keyword = array.optString(i, "");
                if (keyword.length() > 0) {
                    list.add(keyword);
                }
            }
        } catch (JSONException e) {
            // an unreadable history counts as empty
        }
        return list;
    }

    /**
     * Puts the keyword first in the history, once, keeping at most MAX_HISTORY keywords.
     */
    private void saveHistory(String keyword) {
        SharedPreferences prefs = historyPreferences();
        if (prefs == null || keyword == null || keyword.trim().length() == 0) {
            return;
        }
        keyword = keyword.trim();
        List<String> list = loadHistory();
        list.remove(keyword);
        list.add(0, keyword);
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size() && i < MAX_HISTORY; i++) {
            array.put(list.get(i));
        }
        prefs.edit().putString(HISTORY_KEY, array.toString()).commit();
    }

    private void clearHistory() {
        SharedPreferences prefs = historyPreferences();
        if (prefs != null) {
            prefs.edit().remove(HISTORY_KEY).commit();
        }
        adapter.setHistory(new ArrayList<String>());
    }

    /**
     * Rows of the list: suggestions, or the history keywords followed by a "clear" row.
     */
    private class SearchAdapter extends BaseAdapter {

        private DPObject[] items = new DPObject[0];
        private boolean history;

        void setSuggestions(DPObject[] suggestions) {
            items = suggestions;
            history = false;
            notifyDataSetChanged();
        }

        void setHistory(List<String> keywords) {
            DPObject[] array = new DPObject[keywords.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = new DPObject().edit().putString("Keyword", keywords.get(i)).generate();
            }
            items = array;
            history = true;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length + (history && items.length > 0 ? 1 : 0);
        }

        /**
         * The DPObject of the row, or a String for the clear row.
         */
        @Override
        public Object getItem(int position) {
            return position < items.length ? items[position] : "clear";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_list_item, parent, false);
            }
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            TextView count = (TextView) view.findViewById(android.R.id.text2);
            Object item = getItem(position);
            if (item instanceof DPObject) {
                DPObject obj = (DPObject) item;
                text.setText(obj.getString("Keyword"));
                int n = history ? 0 : obj.getInt("Count");
                count.setText(n > 0 ? "约" + n + "个结果" : "");
                count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
            } else {
                text.setText("清除搜索记录");
                count.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
