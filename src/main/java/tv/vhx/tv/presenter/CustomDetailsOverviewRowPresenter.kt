/*
 * Replaces Leanback's full-width details overview layout with its own resource, then moves the
 * logo, description frame and actions row to fixed offsets built from dimension resources. The
 * `padding` field links the two layout callbacks: the description frame's top padding is recorded
 * in onLayoutLogo and used to lift the logo. After each bind, a posted check measures whether the
 * description body overflows its line limit and stores the result in the row's showReadMore flag.
 * That check may run twice: if the text view has no layout yet, it waits for the next layout pass
 * and posts itself again.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import tv.vhx.R
import tv.vhx.tv.VHXListItemDetailsOverviewRow

class CustomDetailsOverviewRowPresenter : FullWidthDetailsOverviewRowPresenter {

    /**
     * Starts at 0 and only ever grows, across every view holder this presenter lays out, so a
     * later smaller top padding does not lower the logo offset.
     */
    var padding: Int = 0

    constructor(detailsPresenter: Presenter) : super(detailsPresenter)

    constructor(detailsPresenter: Presenter, logoPresenter: DetailsOverviewLogoPresenter) : super(detailsPresenter, logoPresenter)

    override fun onLayoutLogo(viewHolder: FullWidthDetailsOverviewRowPresenter.ViewHolder, oldState: Int, logoChanged: Boolean) {
        if (viewHolder.detailsDescriptionFrame.paddingTop > padding) {
            // Remember the largest top padding of the description frame
            padding = viewHolder.detailsDescriptionFrame.paddingTop
        }

        // Adjust the logo margins relative to the description frame padding
        viewHolder.logoViewHolder.view?.let { view ->
            val logoParams = view.layoutParams as ViewGroup.MarginLayoutParams
            logoParams.marginStart = view.resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
            // Example: a 200px thumb height and padding 41 give -140.0 - 20 (integer division of
            // padding) = -160, a negative margin that pulls the logo upward.
            logoParams.topMargin = (-view.resources.getDimensionPixelSize(R.dimen.detail_thumb_height) * 0.7 - padding / 2).toInt()
            view.layoutParams = logoParams
        }
    }

    override fun onLayoutOverviewFrame(viewHolder: FullWidthDetailsOverviewRowPresenter.ViewHolder, oldState: Int, logoChanged: Boolean) {
        // Frames are only rearranged when the row enters or leaves the small state, or the logo
        // changed; any other transition leaves the previous parameters in place.
        val wasSmall = oldState == FullWidthDetailsOverviewRowPresenter.STATE_SMALL
        val isSmall = viewHolder.state == FullWidthDetailsOverviewRowPresenter.STATE_SMALL
        if (wasSmall != isSmall || logoChanged ) {
            val resources = viewHolder.view.resources
            // Example: a 300px thumb plus twice a 50px actions height gives 400px, used below as
            // the actions row's start margin.
            val collapsedViewWidth = resources.getDimensionPixelSize(R.dimen.detail_thumb_width) + resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height) * 2

            // Set the layout params on the overview frame
            viewHolder.overviewView?.let { overviewView ->
                val overviewParams = overviewView.layoutParams as ViewGroup.MarginLayoutParams
                overviewParams.leftMargin = 0
                // Copies the zero just set, so the overview frame gets no horizontal margins at
                // all.
                overviewParams.rightMargin = overviewParams.leftMargin
                overviewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                overviewView.layoutParams = overviewParams
            }

            // Move the details description frame to just after the logo/poster
            viewHolder.detailsDescriptionFrame?.let { detailsDescriptionFrame ->
                val detailsDescParams = detailsDescriptionFrame.layoutParams as ViewGroup.MarginLayoutParams
                // Subtracting the frame's own left padding makes its content begin at exactly one
                // actions-height from the start; e.g. 50 - 10 = 40 margin plus 10 padding.
                detailsDescParams.marginStart = resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height) - detailsDescriptionFrame.paddingLeft
                // This also changes paddingTop, the value onLayoutLogo records into `padding`.
                detailsDescriptionFrame.setPadding(detailsDescriptionFrame.paddingLeft,
                        resources.getDimensionPixelSize(R.dimen.tv_title_top_padding),
                        detailsDescriptionFrame.paddingRight, 0)
                detailsDescriptionFrame.layoutParams = detailsDescParams
            }

            // Move the actions row to just after the overview frame
            viewHolder.actionsRow?.let { actionsRow ->
                val actionsParams = actionsRow.layoutParams as ViewGroup.MarginLayoutParams
                actionsParams.marginStart = collapsedViewWidth
                actionsParams.height = resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height)
                // Clears only the left and top padding, keeping the existing right and bottom
                // values.
                actionsRow.setPadding(0, 0, actionsRow.paddingRight, actionsRow.paddingBottom)
                actionsRow.layoutParams = actionsParams
            }
        }
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(holder, item)
        // Any item that is not a VHXListItemDetailsOverviewRow makes this cast throw.
        val row = item as VHXListItemDetailsOverviewRow

        // Check if the description text has been truncated, so we know whether or not to show the "Read more" button.
        val description = holder.view.findViewById<TextView>(R.id.lb_details_description_body)
        // Runs after binding returns; if no view with this id exists, nothing is posted and
        // showReadMore keeps its previous value.
        description?.post(object: Runnable {
            override fun run() {
                val text = description.text
                if (text != null && text.isNotEmpty()) {
                    description.visibility = View.VISIBLE
                    // A description hidden until now has no layout yet: the check is posted again
                    // once it is laid out.
                    if (description.layout == null) {
                        // The Runnable itself, kept so the layout listener can post this same
                        // check again.
                        val check = this
                        description.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                                // The listener removes itself on its first call, so each missing
                                // layout reposts the check only once.
                                v.removeOnLayoutChangeListener(this)
                                v.post(check)
                            }
                        })
                        return
                    }
                    val lineCount = description.lineCount
                    val maxLines = description.maxLines
                    // Example: maxLines 3 and text filling three lines with the last one cut off
                    // gives lineCount 3 (not over 3) but an ellipsis count above 0, so Read more
                    // is shown.
                    val ellipsisCount = description.layout.getEllipsisCount(lineCount - 1)
                    row.showReadMore = lineCount > maxLines || ellipsisCount > 0
                } else {
                    // Null or empty text hides the body and clears the flag.
                    description.visibility = View.GONE
                    row.showReadMore = false
                }
            }
        })
    }

    /**
     * The superclass inflates this layout for every row view holder instead of its default one.
     */
    override fun getLayoutResourceId(): Int {
        return R.layout.tv_custom_details_overview
    }
}
