package tv.vhx.collection

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.model.VHXListItem

/**
 * A cell of a list of items (videos and collections).
 */
open class VHXListItemHolder(view: View) : RecyclerView.ViewHolder(view) {

    /** What the user did with the cell's item. */
    sealed class ItemAction {
        class Selected(val item: VHXListItem) : ItemAction()
    }
}
