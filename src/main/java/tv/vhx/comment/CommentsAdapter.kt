/*
 * Binds a list of comments to comment_cell rows and handles each row's options. Copy puts the text
 * on the clipboard; Delete calls the API and, on success, removes the row. The owner fills
 * comments and calls the notify methods itself. It hears back through three callbacks: a tap on a
 * row, the last row being bound, and a deletion. CommentsView uses these callbacks for paging;
 * CommentDetailFragment replaces the whole list instead.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Comment
import tv.vhx.branded.BrandedManager
import tv.vhx.util.DateUtils
import tv.vhx.util.ToastHelper

/**
 * Comments of a video (or replies of a comment), each with its poster, time and text, and an
 * options menu: Copy, and Delete on the user's own comments.
 */
class CommentsAdapter(private val context: Context, private val videoId: Long) : RecyclerView.Adapter<CommentsAdapter.Holder>() {

    /**
     * Changed from outside as well as by delete; whoever changes it must notify the adapter.
     */
    val comments = mutableListOf<Comment>()
    /**
     * CommentsView sets this, but CommentDetailFragment's reply list leaves it unset, so tapping a
     * reply does nothing there.
     */
    var onCommentSelected: ((Comment) -> Unit)? = null
    /** Asks for the next page when the last comment shows. */
    var onLastCommentShown: (() -> Unit)? = null
    /**
     * Called after a successful delete even when the comment was no longer in the list.
     */
    var onCommentDeleted: ((Comment) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: TextView = view.findViewById(R.id.comment_poster)
        val time: TextView = view.findViewById(R.id.comment_time)
        val content: TextView = view.findViewById(R.id.comment_content)
        val replies: TextView = view.findViewById(R.id.comment_replies)
        val options: ImageView = view.findViewById(R.id.comment_options)
    }

    override fun getItemCount() = comments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(context).inflate(R.layout.comment_cell, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comment = comments[position]
        holder.poster.text = comment.customer.userName
        holder.time.text = DateUtils.getFormattedDateTime(comment.createdAt)
        holder.content.text = comment.content
        // With 3 replies, the plural form for 3 is chosen and 3 is filled in. With 0, the text is
        // cleared and the label hidden.
        holder.replies.text = if (comment.numberOfReplies > 0)
            context.resources.getQuantityString(R.plurals.comment_replies, comment.numberOfReplies, comment.numberOfReplies) else null
        holder.replies.visibility = if (comment.numberOfReplies > 0) View.VISIBLE else View.GONE
        // The listeners capture this binding's comment, so a recycled holder acts on the comment
        // it now shows.
        holder.itemView.setOnClickListener { onCommentSelected?.invoke(comment) }
        holder.options.setOnClickListener { showOptions(it, comment) }
        // Fires each time the last row is bound, rebinds included, so the receiver must ignore
        // repeats; CommentsView does this with its loading flag and total.
        if (position == comments.size - 1) onLastCommentShown?.invoke()
    }

    /**
     * A comment counts as the user's own only when signed in and its poster's email matches,
     * ignoring case.
     */
    private fun isOwner(comment: Comment) =
            VHXApplication.preferences.isLoggedIn && comment.customer.email.equals(VHXApplication.preferences.userEmail, ignoreCase = true)

    private fun showOptions(anchor: View, comment: Comment) {
        CommentOptionsPopupMenu(anchor, isOwner(comment)).apply {
            itemSelectedListener = { option ->
                when (option) {
                    CommentOptionsPopupMenu.CommentOption.COPY -> {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip's label is the poster's name and its text is the comment.
                        clipboard.setPrimaryClip(ClipData.newPlainText(comment.customer.userName, comment.content))
                        ToastHelper.showToast(context, R.string.comment_copied)
                    }
                    CommentOptionsPopupMenu.CommentOption.DELETE -> delete(comment)
                    else -> {}
                }
            }
        }.show()
    }

    private fun delete(comment: Comment) {
        // The delete uses the videoId the adapter was built with.
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(videoId).deleteComment(comment) { result ->
            VHXApplication.uiHandler.post {
                // Only a value of true counts as success; false, null or an error all show the
                // failure toast.
                if (result.value == true) {
                    // The row is looked up again by id because the list may have changed while the
                    // call ran; if it is already gone, nothing is removed.
                    val index = comments.indexOfFirst { it.id == comment.id }
                    if (index >= 0) {
                        comments.removeAt(index)
                        notifyItemRemoved(index)
                    }
                    onCommentDeleted?.invoke(comment)
                } else {
                    ToastHelper.showToast(context, R.string.comment_delete_failed)
                }
            }
        }
    }
}
