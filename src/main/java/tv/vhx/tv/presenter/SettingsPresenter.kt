package tv.vhx.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.R

/**
 * The settings row's card: sign out (DefaultItemViewClickedListener opens its dialog).
 */
class SettingsPresenter(private val context: Context) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_tv_settings_card, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {}

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
