/*
 * Backs a ListView of region names, one row per array entry. It recycles row views and shows the
 * check mark on the row whose name equals the current selection.
 */
package com.obroria.torbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row a region name; the selected region (compared ignoring case) shows its check mark.
 */
public class RegionListAdapter extends BaseAdapter {

    private final String[] names;
    private final Context context;
    private String selected;

    public RegionListAdapter(String[] names, Context context, String selected) {
        this.names = names;
        this.context = context;
        this.selected = selected;
    }

    /**
     * Only stores the new name. The caller must call notifyDataSetChanged for the visible rows to
     * redraw.
     */
    public void updateSelectedRegion(String selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        return names[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.row_name)).setText(names[i]);
        // A null selection matches no row, since equalsIgnoreCase(null) is false. INVISIBLE keeps
        // the mark's space, so the names stay aligned.
        view.findViewById(R.id.row_check).setVisibility(
                names[i].equalsIgnoreCase(selected) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
