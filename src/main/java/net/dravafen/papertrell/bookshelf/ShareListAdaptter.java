/*
 * Adapts a list of share targets to a RecyclerView grid, building each cell in code as a vertical
 * box with a 48dp icon over a label of at most two lines. Binding loads the icon and label through
 * the PackageManager and attaches click and long-click handlers that hand the bound ResolveInfo to
 * the listener.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Grid cells of the share sheet: one app that takes an image share, with its icon and label. A
 * tap or long press is reported to the listener.
 */
public class ShareListAdaptter extends RecyclerView.Adapter<ShareListAdaptter.ViewHolder> {

    /**
     * Tap and long press on a share target.
     */
    public interface OnActivityInteractionListener {
        void onActivityClicked(ResolveInfo info);

        boolean onActivityLongClicked(ResolveInfo info);
    }

    private final OnActivityInteractionListener listener;
    private final List<ResolveInfo> items;
    private final PackageManager packageManager;

    public ShareListAdaptter(OnActivityInteractionListener listener, List<ResolveInfo> items, PackageManager packageManager) {
        this.listener = listener;
        // The adapter keeps the caller's list itself, not a copy, so the caller must notify the
        // adapter after changing it.
        this.items = items;
        this.packageManager = packageManager;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        ViewHolder(LinearLayout cell, ImageView icon, TextView label) {
            super(cell);
            this.icon = icon;
            this.label = label;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The dp sizes below are scaled by density: at density 3 the 8dp padding becomes 24px and
        // the 48dp icon becomes 144px square.
        float density = parent.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(parent.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (8 * density);
        cell.setPadding(padding, padding, padding, padding);
        // Full width and content height, so each cell fills its grid column.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background with references followed, so resourceId names
        // the drawable that gives the cell its pressed feedback.
        parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        cell.setBackgroundResource(outValue.resourceId);

        ImageView icon = new ImageView(parent.getContext());
        int size = (int) (48 * density);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView label = new TextView(parent.getContext());
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setMaxLines(2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(cell, icon, label);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ResolveInfo info = items.get(position);
        holder.icon.setImageDrawable(info.loadIcon(packageManager));
        holder.label.setText(info.loadLabel(packageManager));
        // Handlers are set again on every bind because holders are recycled, and each one captures
        // the info of the current position, so a reused cell reports its new target and not its
        // previous one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onActivityClicked(info);
            }
        });
        // The listener's return value is passed through; true consumes the long press, so no click
        // follows when the finger lifts.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onActivityLongClicked(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
