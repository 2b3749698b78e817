/*
 * Base for a two-list filter screen: onCreateView inflates a layout with a main and a sub ListView
 * and gives each the adapter returned by the subclass's factory method. FilterAdapter holds a list
 * of DPObject rows and the index of the selected row. It maps a selected object to its index by
 * comparing subclass-supplied ids, and renders each row's name into the text1 view of a layout
 * chosen by the subclass.
 */
package com.dianping.am.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterFragment extends AMFragment {

    protected ListView mMainListView;
    protected ListView mSubListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        mMainListView = (ListView) view.findViewById(R.id.list1);
        mSubListView = (ListView) view.findViewById(R.id.list2);

        // Both list fields are assigned here, so they stay null until the view has been created.
        mMainListView.setAdapter(creatMainAdapter());
        mSubListView.setAdapter(creatSubAdapter());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected abstract FilterAdapter creatMainAdapter();

    protected abstract FilterAdapter creatSubAdapter();

    public abstract class FilterAdapter extends BaseAdapter {
        
        /**
         * Index into mData of the selected row; -1 means nothing is selected.
         */
        protected int selectedItem = -1;
        
        /**
         * Finds the first row whose getId equals the selected object's id, e.g. ids [5, 8, 3] with
         * a selected id of 8 give 1; a null list, a null selection or no match gives -1.
         */
        protected int indexOf(List<DPObject> list, DPObject selectedItem) {
            if(list == null || selectedItem == null) {
                return -1;
            }
            int id = getId(selectedItem);
            for(int i = 0;i < list.size();i ++) {
                DPObject item = list.get(i);
                if(getId(item) == id) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * A null list is ignored and keeps the current data and selection.
         */
        public void setData(List<DPObject> list, DPObject selectedItem) {
            if(list != null) {
                mData = list;
                this.selectedItem = indexOf(list, selectedItem);
                notifyDataSetChanged();
            }
        }
        
        /**
         * Unlike the two-argument form, this leaves the selectedItem index unchanged even when the
         * rows are different.
         */
        public void setData(ArrayList<DPObject> list) {
            if(list != null) {
                mData = list;
                notifyDataSetChanged();
            }
        }

        public void setNormalTextColor(int color) {
            this.textColor_n = color;
        }
        
        public void setSelectItem(int select) {
            selectedItem = select;
            notifyDataSetChanged();
        }
        
        public int getSelectItem() {
            return selectedItem;
        }

        protected List<DPObject> mData;
        protected int textColor_n;

        @Override
        public int getCount() {
            // Missing data counts as an empty list.
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public DPObject getItem(int position) {
            return (mData == null) ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only reuse views that were inflated by this adapter
            if (convertView == null || convertView.getTag() != this) {
                convertView = LayoutInflater.from(getActivity()).inflate(getFilterItemLayout(), parent, false);
                convertView.setTag(this);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(getName(position));

            return convertView;
        }
        
        
        protected abstract int getFilterItemLayout();
        
        /**
         * Ids decide matching in indexOf, so two rows with the same id count as the same choice
         * and the first of them wins.
         */
        public abstract int getId(DPObject item);

        protected abstract String getName(int position);
    }
}
