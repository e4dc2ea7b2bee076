package tv.vhx

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.vhx.util.SizeHelper
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment

/**
 * A screen that can show as a modal: on a dimmed background, centred and narrower than the screen
 * (tablets use it for detail screens).
 */
open class ModalBaseFragment : NoNetworkOverlayBaseFragment() {

    private var useModalLayout = false

    fun setUseModalLayout(useModalLayout: Boolean) {
        this.useModalLayout = useModalLayout
    }

    override fun inflate(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): View? {
        val content = super.inflate(inflater, layoutId, container) ?: return null
        if (!useModalLayout) return content
        val modal = FrameLayout(inflater.context)
        modal.setBackgroundColor(ContextCompat.getColor(inflater.context, R.color.overlay_dark))
        modal.setOnClickListener { activity?.onBackPressed() }
        val width = SizeHelper.getSmallerScreenDimension(inflater.context)
        content.isClickable = true
        modal.addView(content, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
        return modal
    }
}
