/*
 * Shows one group of tags as a sectioned list with an alphabet side bar, and returns the tapped
 * tag's keyword to the caller. The group comes from the launching intent's "group" extra. The
 * currently selected keyword comes from the intent data's "selected" query parameter. onCreateView
 * finds the list and the bar, then onActivityCreated builds the inner Adapter from the group's
 * "Sections", wraps it in a SectionListAdapter and wires both to the views. The inner Adapter
 * flattens the sections into one row list and also serves as the bar's SectionIndexer. Clicks
 * reach onItemClick through the section adapter, and the activity then finishes with RESULT_OK.
 */
package com.dianping.am.poi.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.am.base.BasicAdapter;
import com.dianping.widget.AlphabetBar;
import com.dianping.am.widget.NetworkImageView;
import com.dianping.am.widget.sectionlist.SectionListAdapter;
import com.dianping.am.widget.sectionlist.SectionListItem;
import com.dianping.am.widget.sectionlist.SectionListView;
import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.List;

public class POIListSiftFragment extends AMFragment implements AdapterView.OnItemClickListener {
    
    private SectionListView mListView;
    private AlphabetBar mIndexBar;
    private Adapter mAdapter;
    private SectionListAdapter mSectionAdapter;
    private DPObject mGroup;
    /**
     * Keyword whose row getView marks with the check image; it is null when the intent data has no
     * "selected" parameter, and then no row is marked.
     */
    private String mSelected;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the "group" extra and the intent's data URI are required here, since each is
        // dereferenced straight away.
        mGroup = getActivity().getIntent().getParcelableExtra("group");
        mSelected = getActivity().getIntent().getData().getQueryParameter("selected");
        setTitle(mGroup.getString("Label"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi_list_sift, container, false);
        mListView = (SectionListView) view.findViewById(R.id.list);
        mIndexBar = (AlphabetBar) view.findViewById(R.id.sidebar);
        return view;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's click listener is the section adapter, which passes the click on to this
        // fragment; item holds the tag DPObject that setData stored.
        DPObject tag = (DPObject) mAdapter.getItem(position).item;
        Intent data = new Intent();
        data.putExtra("selected", tag.getString("Keyword"));
        // The caller receives the tapped tag's "Keyword" under the "selected" extra, and this
        // screen closes.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mAdapter = new Adapter();
        // setData may hide mIndexBar, so the views from onCreateView must already exist when this
        // runs.
        mAdapter.setData(mGroup.getArray("Sections"));
        mSectionAdapter = new SectionListAdapter(getActivity().getLayoutInflater(), mAdapter);
        mListView.setAdapter(mSectionAdapter);
        mSectionAdapter.setOnItemClickListener(this);
        // Clicks go from the list to the section adapter and then to this fragment, so the section
        // adapter must be the list's listener.
        mListView.setOnItemClickListener(mSectionAdapter);
        
        mIndexBar.setListView(mListView);
        // The same Adapter answers the bar's section queries, so its letters are the labels
        // collected in setData.
        mIndexBar.setSectionIndexter(mAdapter);
    }
    
    /**
     * Keeps one flat list of rows, each a tag paired with the label of its section, plus the
     * ordered section labels used for the index.
     */
    class Adapter extends BasicAdapter implements SectionIndexer {
        
        private List<SectionListItem> data = new ArrayList<SectionListItem>();
        private List<String> sections = new ArrayList<String>();
        
        /**
         * Sections without a "Tags" array are skipped entirely. A section that has tags but no
         * label adds its rows with a null section and gets no index entry. Entries are appended to
         * whatever the lists already hold. For example, section A with 3 tags and section B with 2
         * tags give five rows and the sections list [A, B].
         */
        public void setData(DPObject[] tagSections) {
            for(DPObject section : tagSections) {
                String sectionName = section.getString("Label");
                DPObject[] tags = section.getArray("Tags");
                if(tags == null) {
                    continue;
                }
                if(sectionName != null) {
                    sections.add(sectionName);
                }
                
                for(DPObject tag : tags) {
                    SectionListItem item = new SectionListItem(tag, sectionName);
                    data.add(item);
                }
            }
            
            // With no labelled sections there is nothing to index, so the side bar is hidden.
            if(sections.size() == 0) {
                mIndexBar.setVisibility(View.GONE);
            }
            
            notifyDataSetChanged();
        }
        
        /**
         * Returns the first row whose section label equals the given name, or -1 when none does;
         * unlike the int overload below, it adds no offset.
         */
        public int getPositionForSection(String section) {
            for(int i=0; i<data.size(); i++) {
                if(section.equals(data.get(i).section)) {
                    return i;
                }
            }
            return -1;
        }
        
        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public SectionListItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_poi_list_sift, parent, false);
            }
            
            SectionListItem item = getItem(position);
            DPObject tag = (DPObject)item.item;
            
            NetworkImageView icon = (NetworkImageView)convertView.findViewById(R.id.icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView selected = (ImageView) convertView.findViewById(R.id.selected);
            
            icon.setImage(tag.getString("Icon"));
            title.setText(tag.getString("Keyword"));
            // The view may be recycled, so the check image's visibility is set in both directions.
            selected.setVisibility(tag.getString("Keyword").equals(mSelected) ? View.VISIBLE : View.GONE);
            
            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Returns the labels as a String array, in the order setData added them.
            String[] sectionArray = new String[sections.size()];
            sections.toArray(sectionArray);
            return sectionArray;
        }

        @Override
        public int getPositionForSection(int section) {
            // Returns the section's first row plus the section's index. Tracing sections [A, B]
            // where A holds rows 0 to 2: section 1 first matches at row 3, so 4 is returned. A
            // section with no rows yields 0, and an index outside the sections list throws from
            // get.
            for(int i=0; i<getCount(); i++) {
                if(sections.get(section).equals(getItem(i).section)) {
                    return i + section;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Maps a row to its section's index by comparing labels; a row with a null or unlisted
            // label maps to 0.
            SectionListItem item = getItem(position);
            for(int i=0; i<sections.size(); i++) {
                if(sections.get(i).equals(item.section)) {
                    return i;
                }
            }
            return 0;
        }
    }
}
