/*
 * Shows one page-indicator item per item of a wrapped adapter and marks the item at
 * selectedPosition as selected. The count is always read live from the wrapped adapter. Its
 * full-change notifications trigger a full refresh here, but only onChanged is overridden, so its
 * item-range notifications are not passed on.
 */
package tv.vhx.util.ui;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.vhx.R;

public class LegacyPageIndicatorAdapter extends RecyclerView.Adapter<LegacyPageIndicatorAdapter.PageIndicatorHolder> {

    private final RecyclerView.Adapter adapter;

    /**
     * Defaults to 0, which marks the first indicator. No range check is made, so a position past
     * the count leaves no indicator selected.
     */
    private int selectedPosition;

    public LegacyPageIndicatorAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                LegacyPageIndicatorAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public PageIndicatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PageIndicatorHolder(inflater.inflate(R.layout.page_indicator_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PageIndicatorHolder holder, int position) {
        boolean isSelected = position == selectedPosition;
        // Checking first skips the call when the recycled view already has the right state.
        if (holder.itemView.isSelected() != isSelected) {
            holder.itemView.setSelected(isSelected);
        }
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Only the old and new positions change, but every row is rebound.
        notifyDataSetChanged();
    }

    class PageIndicatorHolder extends RecyclerView.ViewHolder {
        PageIndicatorHolder(View view) {
            super(view);
        }
    }
}
