/*
 * Shows one comment and its replies, with a CommentBox set to reply to it. newInstance stores the
 * video and callback as fields, and the comment and video id as arguments. onViewCreated reads the
 * comment, falls back to the database for the video when the field is empty, fills the header and
 * starts loadReplies. A posted reply reloads the replies; the box's sign-in and refusal actions
 * are passed on to the owner as Action values.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.DBManager
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Comment
import tv.vhx.branded.BrandedManager
import tv.vhx.model.VHXVideo
import tv.vhx.util.DateUtils

/**
 * A comment of a video with its replies, and a box to reply to it. Opened over the video's info
 * by the video screen, which hears its [Action]s.
 */
class CommentDetailFragment : BaseFragment() {

    /**
     * DISMISS comes from the close button; REQUEST_PERMISSION and FORBIDDEN are passed up from the
     * reply box.
     */
    enum class Action {
        REQUEST_PERMISSION,
        DISMISS,
        FORBIDDEN
    }

    /**
     * Held only in memory and set by newInstance; only the comment and the video id go into the
     * arguments bundle.
     */
    private var callback: ((Action) -> Unit)? = null
    private var video: VHXVideo? = null
    private lateinit var comment: Comment
    private var replyBox: CommentBox? = null
    /**
     * Lazy because it reads comment, which is set only in onViewCreated; reading comment before
     * that throws.
     */
    private val adapter by lazy { CommentsAdapter(requireContext(), comment.videoId.toLong()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflate(inflater, R.layout.fragment_comment_detail, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        comment = arguments!!.getParcelable(COMMENT_EXTRA)!!
        val videoId = arguments!!.getLong(COMMENT_VIDEO_ID_EXTRA)
        // The video passed to newInstance is used when present; otherwise it is read from the
        // database by id. If neither gives one, the reply box is left unconfigured.
        video = video ?: DBManager.get(VHXVideo::class.java, videoId)
        view.findViewById<TextView>(R.id.comment_poster).text = comment.customer.userName
        view.findViewById<TextView>(R.id.comment_time).text = DateUtils.getFormattedDateTime(comment.createdAt)
        view.findViewById<TextView>(R.id.comment_content).text = comment.content
        view.findViewById<View>(R.id.comment_detail_close).setOnClickListener { callback?.invoke(Action.DISMISS) }
        view.findViewById<RecyclerView>(R.id.comment_replies_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The this@CommentDetailFragment label is needed because, inside apply, a bare adapter
            // names the RecyclerView's own property.
            adapter = this@CommentDetailFragment.adapter
        }
        replyBox = view.findViewById<CommentBox>(R.id.comment_reply_box).also { box ->
            video?.let { video ->
                box.configureForReply(video, comment) { action ->
                    when (action) {
                        is CommentBox.Action.RequestPermission -> callback?.invoke(Action.REQUEST_PERMISSION)
                        is CommentBox.Action.Forbidden -> callback?.invoke(Action.FORBIDDEN)
                        is CommentBox.Action.CommentPosted -> loadReplies()
                    }
                }
            }
        }
        // Replies are fetched from the API on every view creation, while the comment itself comes
        // from the arguments.
        loadReplies()
    }

    private fun loadReplies() {
        // Fetches the comment again and uses its replies list. view?.post drops the answer if the
        // view is already gone.
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(comment.videoId.toLong()).comment(comment.id) { result ->
            view?.post {
                // When the answer has no replies, the list is left as it was, so a failed load
                // keeps what was already shown.
                result.value?.replies?.let { replies ->
                    adapter.comments.clear()
                    adapter.comments.addAll(replies)
                    // The whole list is replaced, hence a full data-set change instead of item
                    // notifications.
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /** After a sign-in, the reply box takes text. */
    fun updateCommentPermissions() {
        // The hint is updated first, then the box takes focus; that focus passes through the box's
        // sign-in check again.
        replyBox?.updateCommentBoxPermissions()
        replyBox?.showKeyboard()
    }

    companion object {
        const val COMMENT_VIDEO_ID_EXTRA = "CommentDetailFragment.CommentVideoId"
        private const val COMMENT_EXTRA = "CommentDetailFragment.Comment"

        fun newInstance(video: VHXVideo, comment: Comment, callback: (Action) -> Unit): CommentDetailFragment =
                CommentDetailFragment().apply {
                    this.video = video
                    this.callback = callback
                    arguments = Bundle().apply {
                        // The vhxId stored here is what onViewCreated uses for its database
                        // lookup.
                        putLong(COMMENT_VIDEO_ID_EXTRA, video.vhxId)
                        putParcelable(COMMENT_EXTRA, comment)
                    }
                }
    }
}
