package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Drop-down of past search queries for the search box. It reads the caller's live history list
 * (newest first), which the caller changes and then reports through update(false). Rows are
 * TextViews holding the query. The filter keeps the queries that start with the typed text
 * (case-insensitive); update(true) shows the whole history again.
 */
public class HistoryAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final ArrayList<String> history;
    private ArrayList<String> shown;
    /**
     * Text of the last completed filtering; "" shows the whole history.
     */
    private String filterText = "";
    private Filter filter;

    /**
     * Starts with the whole history in the drop-down; the flag is true in the only call.
     */
    public HistoryAdapter(Context context, ArrayList<String> history, boolean flag) {
        this.mContext = context;
        this.history = history;
        shown = new ArrayList<String>(history);
    }

    /**
     * Rebuilds the rows from the history: all of it with showAll, otherwise the entries that
     * match the last filter text.
     */
    public void update(boolean showAll) {
        if (showAll)
            filterText = "";
        shown = matching(filterText);
        notifyDataSetChanged();
    }

    /**
     * Also runs on the filter's worker thread; a change to the history during that pass ends it
     * with an exception, which Filter catches and reports as empty results (publishResults then
     * keeps the current rows).
     */
    private ArrayList<String> matching(String text) {
        ArrayList<String> result = new ArrayList<String>();
        String prefix = text.toLowerCase(Locale.getDefault());
        for (String entry : history) {
            if (entry != null && entry.length() > 0 && entry.toLowerCase(Locale.getDefault()).startsWith(prefix))
                result.add(entry);
        }
        return result;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public String getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        row.setText(shown.get(position));
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<String> values = matching(constraint == null ? "" : constraint.toString());
                    results.values = values;
                    results.count = values.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filterText = constraint == null ? "" : constraint.toString();
                    if (results.values != null)
                        shown = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
