/*
 * Backs a ListView whose items mix SectionHeader and SystemItem objects, in the order the caller
 * gives. Headers render as bold grey bars and are disabled. System rows render in larger text and
 * carry their own click listener.
 */
package home.automation.client.core.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the all-systems list: letter section headers and system names.
 */
public class SystemListAdapter extends BaseAdapter {

    /**
     * Any object other than the two item classes fails the cast in getView.
     */
    private List<Object> items = new ArrayList<>();

    public static class SectionHeader {
        final String text;

        public SectionHeader(String text) {
            this.text = text;
        }
    }

    public static class SystemItem {
        final String text;
        View.OnClickListener onClickListener;

        public SystemItem(String text) {
            this.text = text;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Replaces the list without copying it, then redraws.
     */
    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only system rows are enabled, so headers cannot be clicked or selected.
        return items.get(position) instanceof SystemItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call, and convertView is not reused.
        TextView row = new TextView(parent.getContext());
        Object item = items.get(position);
        if (item instanceof SectionHeader) {
            row.setText(((SectionHeader) item).text);
            row.setTypeface(Typeface.DEFAULT_BOLD);
            row.setBackgroundColor(Color.LTGRAY);
            row.setPadding(24, 8, 24, 8);
        } else {
            SystemItem systemItem = (SystemItem) item;
            row.setText(systemItem.text);
            row.setTextSize(20);
            row.setPadding(24, 24, 24, 24);
            // The listener is read when the row is built, so a listener set after getView has run
            // takes effect only on the next redraw.
            row.setOnClickListener(systemItem.onClickListener);
        }
        row.setTextColor(Color.BLACK);
        return row;
    }
}
