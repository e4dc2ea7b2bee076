package tv.vhx;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Gives view type 2 one span and all other types wholeRow spans, so wholeRow should equal the
 * grid's span count for those items to fill a row.
 */
public class LegacyCustomSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final BaseAdapter adapter;
    private final int wholeRow;

    public LegacyCustomSpanSizeLookup(BaseAdapter adapter, int wholeRow) {
        this.adapter = adapter;
        this.wholeRow = wholeRow;
    }

    @Override
    public int getSpanSize(int position) {
        // View type 2 takes a single span; every other type fills the whole row
        if (adapter.getItemViewType(position) == 2) {
            return 1;
        } else {
            return wholeRow;
        }
    }

}
