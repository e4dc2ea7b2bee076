package tv.vhx.lists

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The row a list shows when it has nothing: an image, a title and a description.
 */
class EmptyListViewHolder(itemView: View, private val actionListener: ActionListener?) : RecyclerView.ViewHolder(itemView) {

    /** What the empty row tells its list: a tap on it. */
    interface ActionListener {
        fun onEmptyListSelected() {}
    }

    init {
        itemView.setOnClickListener { actionListener?.onEmptyListSelected() }
    }

    fun bind(@DrawableRes image: Int, @StringRes title: Int, @StringRes description: Int) {
        itemView.findViewById<ImageView>(R.id.empty_list_image)?.setImageResource(image)
        itemView.findViewById<TextView>(R.id.empty_list_title)?.setText(title)
        itemView.findViewById<TextView>(R.id.empty_list_description)?.setText(description)
    }
}
