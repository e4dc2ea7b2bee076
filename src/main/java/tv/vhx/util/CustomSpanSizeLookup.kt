package tv.vhx.util

import androidx.recyclerview.widget.GridLayoutManager
import tv.vhx.BaseAdapter

class CustomSpanSizeLookup(private val adapter: BaseAdapter<*, *>, private val rowWidth: Int) : GridLayoutManager.SpanSizeLookup() {

    /**
     * rowWidth must match the grid's span count, so that full-width items take the whole row.
     */
    override fun getSpanSize(position: Int): Int {
        val viewType = adapter.getItemViewType(position)
        // View type 2 takes a single span, everything else fills the row
        return if (viewType == 2) {
            1
        } else {
            rowWidth
        }
    }

}
