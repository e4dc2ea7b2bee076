package tv.vhx.tv

import android.content.Context
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.model.VHXCollection
import tv.vhx.tv.browse.TvBrowseActivity
import tv.vhx.tv.presenter.SettingsPresenter
import tv.vhx.video.playback.Playlist

/**
 * Opens what a card of a browse or details row stands for. The screens give the row's collection
 * and its items.
 */
abstract class DefaultItemViewClickedListener : OnItemViewClickedListener {
    abstract val context: Context?

    abstract fun getParent(rowId: Long): VHXCollection?

    abstract fun getPlaylist(rowId: Long): Playlist?

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // The settings row: sign out, after asking.
        if ((row as? ListRow)?.adapter?.getPresenter(item) is SettingsPresenter) {
            (context as? TvBrowseActivity)?.let {
                TvBrowseActivity.openSignOutDialog(it, R.string.tv_sign_out_title, R.string.tv_sign_out_message, true)
            }
        }
    }
}
