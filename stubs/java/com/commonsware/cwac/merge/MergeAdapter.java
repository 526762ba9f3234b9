// Stand-in for CommonsWare's MergeAdapter: shows several ListAdapters one after
// another as a single list adapter.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        notifyDataSetChanged();
    }

    /** Index of the piece holding the position; local position goes into out[0]. */
    private int find(int position, int[] out) {
        int pos = position;
        for (int i = 0; i < pieces.size(); i++) {
            int n = pieces.get(i).getCount();
            if (pos < n) {
                out[0] = pos;
                return i;
            }
            pos -= n;
        }
        // Out of range throws here in this stub. The CommonsWare MergeAdapter instead returns null
        // from getItem and -1 from getItemId for such a position.
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter a : pieces) {
            total += a.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        return pieces.get(find(position, local)).getItem(local[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        return pieces.get(find(position, local)).getItemId(local[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        return pieces.get(find(position, local)).getView(local[0], convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        return pieces.get(find(position, local)).isEnabled(local[0]);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter a : pieces) {
            total += a.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = new int[1];
        int index = find(position, local);
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += pieces.get(i).getViewTypeCount();
        }
        int type = pieces.get(index).getItemViewType(local[0]);
        if (type < 0) {
            return type; // IGNORE_ITEM_VIEW_TYPE and the like pass through
        }
        return offset + type;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
