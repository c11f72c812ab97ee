package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the slide menu. The adapter keeps a reference to the list it is given (not a copy):
 * BookStoreSlideMenu binds it while its menu lists are still empty and fills them afterwards, and
 * switches between the logged-in and logged-out lists with notifyDataSetChanged(list).
 * Each row is the resource layout (a PTextView root) with the item's icon before its label.
 */
public class BookStoreSlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {

    private final int resource;
    private final LayoutInflater inflater;
    private ArrayList<SlideMenuItem> items;

    public BookStoreSlideMenuAdapter(Context context, int resource, ArrayList<SlideMenuItem> items) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Shows the given list from now on; the caller calls notifyDataSetChanged() right after.
     */
    public void notifyDataSetChanged(ArrayList<SlideMenuItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public SlideMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
        SlideMenuItem item = items.get(position);
        row.setText(item.getTitle());
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        return row;
    }
}
