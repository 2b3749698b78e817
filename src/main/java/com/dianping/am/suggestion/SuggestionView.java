/*
 * Hosts the suggestion ListView and turns row clicks into listener calls. History entries are
 * handed back as keywords. Search results go to the listener, and the keyword it returns is saved
 * to history. The clear row wipes stored history, after a confirmation dialog if the listener asks
 * for one. setAdapter must be called before showHistory, showSearchResult or any click.
 */
package com.dianping.am.suggestion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;

public class SuggestionView extends LinearLayout implements AdapterView.OnItemClickListener {

	public interface OnSuggestionItemClickListener {
		String onSuggestionItemClick(Object item);
		void onHistoryItemClick(String keyword);
		void onClearHistoryClick();
		boolean isNeedConfirmWhenClearHistory();
	}
	
	protected SuggestionAdapter mAdapter;
	protected OnSuggestionItemClickListener mListener;
	protected ListView mListView;

	public SuggestionView(Context context) {
		this(context, null);
	}

	public SuggestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	protected void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_suggestion, this, true);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
	}

	public void setAdapter(SuggestionAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	public void showHistory() {
		mAdapter.setType(SuggestionAdapter.TYPE_HISTORY);
	}

	public void showSearchResult() {
		mAdapter.setType(SuggestionAdapter.TYPE_SEARCH);
	}

	/**
	 * Stored history is cleared first, then the adapter is reset; in history mode the empty list
	 * leaves a single EMPTY_HISTORY row. The listener is told last.
	 */
	public void clearHistory() {
		mAdapter.getProvider().clearHistory();
		mAdapter.reset();
		if (mListener != null)
			mListener.onClearHistoryClick();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter == null) {
			throw new IllegalArgumentException( "you must set an adapter for the view first" );
		}
		Object item = mAdapter.getItem(position);
		if (item instanceof String) {
			// This is an identity check against the static CLEAR that getItem returned. Both read
			// the same field, which the adapter constructor reassigns.
			if (item == SuggestionAdapter.CLEAR) {
				if (mListener != null && mListener.isNeedConfirmWhenClearHistory()) {
					AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
					dlg.setTitle(getContext().getString(R.string.tip_prompt));
					dlg.setMessage(getContext().getString(R.string.prompt_history_clear));
					// The positive button runs the same clearHistory as the unconfirmed path, and
					// the negative button only dismisses the dialog.
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.tip_confirm), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearHistory();
						}
					});
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dlg.show();
				} else {
					clearHistory();
				}
			} else if (mAdapter.getType() == SuggestionAdapter.TYPE_HISTORY && !SuggestionAdapter.EMPTY_HISTORY.equals(item) && !SuggestionAdapter.EMPTY_RESULT.equals(item)) {
				// Only real history entries reach the listener. The empty-history and no-result
				// texts, and any strings shown in search mode, are ignored.
				if (mListener != null)
					mListener.onHistoryItemClick((String) item);
			}
		} else if (item == BasicAdapter.LOADING || item == BasicAdapter.EMPTY || item == BasicAdapter.ERROR) {
			// status rows are not clickable
		} else {
			if (mListener != null) {
				// Whatever keyword the listener returns is saved. A null or empty keyword is
				// rejected by saveToHistory, which then returns false.
				String keyword = mListener.onSuggestionItemClick(item);
				mAdapter.getProvider().saveToHistory(keyword);
			}
		}
		
	}

	public void setOnSuggestionItemClickListener(OnSuggestionItemClickListener listener) {
		mListener = listener;
	}
}
