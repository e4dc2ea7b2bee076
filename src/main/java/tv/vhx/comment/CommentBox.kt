/*
 * Lets the user write a comment under a video, or a reply when configured with a comment, and
 * posts it through VimeoOTTApiClient for the branded product. A configure method must be called
 * first: it stores the video and the callback, and post() does nothing without a video. Sign-in is
 * checked on focus and again on post. The outcome reaches the owner as an Action: CommentPosted on
 * success, Forbidden on a 403, RequestPermission when signed out or on a 401; other failures show
 * a toast.
 */
package tv.vhx.comment

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.ErrorType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Comment
import tv.vhx.model.VHXVideo
import tv.vhx.util.ClearFocusEditText
import tv.vhx.util.KeyboardUtil
import tv.vhx.util.ToastHelper

/**
 * The box under a video (or a comment, for replies) where the user writes and posts a comment.
 * A signed-out user is asked to sign in first; a user the API refuses (no access) is Forbidden.
 */
class CommentBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Forbidden and RequestPermission are classes rather than objects, so receivers match them
     * with is, as CommentDetailFragment does.
     */
    sealed class Action {
        class Forbidden : Action()
        class RequestPermission : Action()
        class CommentPosted(val comment: Comment) : Action()
    }

    private val input: ClearFocusEditText
    private val postButton: Button
    private var video: VHXVideo? = null
    private var replyTo: Comment? = null
    private var callback: ((Action) -> Unit)? = null
    /**
     * Created only when the box is attached inside an Activity. Until then, or when the context is
     * not an Activity, the focus handler's enable and disable calls do nothing.
     */
    private var keyboardUtil: KeyboardUtil? = null

    init {
        View.inflate(context, R.layout.comment_box, this)
        input = findViewById(R.id.comment_box_input)
        postButton = findViewById(R.id.comment_box_post)
        // A signed-out user who taps the field has its focus taken back and the keyboard closed
        // before the owner is asked for a sign-in.
        input.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) keyboardUtil?.enable() else keyboardUtil?.disable()
            if (hasFocus && !VHXApplication.preferences.isLoggedIn) {
                input.clearFocus()
                hideKeyboard()
                callback?.invoke(Action.RequestPermission())
            }
        }
        postButton.setOnClickListener { post() }
    }

    /**
     * The KeyboardUtil is given the Activity's content view and this box's input field.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? Activity)?.let { keyboardUtil = KeyboardUtil(it, it.findViewById(android.R.id.content), input) }
    }

    override fun onDetachedFromWindow() {
        // The KeyboardUtil is disabled before the view leaves the window but is kept; a later
        // attach replaces it with a new one.
        keyboardUtil?.disable()
        super.onDetachedFromWindow()
    }

    /**
     * Calling this again replaces the video and callback but leaves replyTo as it was, so a box
     * once set up for a reply keeps replying.
     */
    fun configureForVideo(video: VHXVideo, callback: (Action) -> Unit) {
        this.video = video
        this.callback = callback
        updateCommentBoxPermissions()
    }

    /** The box of a comment's detail: what is posted is a reply to the comment. */
    fun configureForReply(video: VHXVideo, comment: Comment, callback: (Action) -> Unit) {
        // replyTo must be set before configureForVideo, which chooses the hint from it.
        replyTo = comment
        configureForVideo(video, callback)
    }

    /** Signed in, the box takes text; signed out, it invites to sign in. */
    fun updateCommentBoxPermissions() {
        val signedIn = VHXApplication.preferences.isLoggedIn
        // Three hints: the reply hint when signed in with a comment to answer, the plain hint when
        // signed in without one, and the sign-in hint otherwise.
        input.setHint(if (signedIn) (if (replyTo != null) R.string.comment_box_reply_hint else R.string.comment_box_hint)
                else R.string.comment_box_sign_in_hint)
    }

    private fun post() {
        // Without a configured video, a tap on the button does nothing.
        val video = video ?: return
        if (!VHXApplication.preferences.isLoggedIn) {
            callback?.invoke(Action.RequestPermission())
            return
        }
        // The text is trimmed, so a message of only spaces is not sent.
        val content = input.text.toString().trim()
        if (content.isEmpty()) return
        // The button stays disabled until the answer arrives, so further taps can't send the same
        // text again meanwhile.
        postButton.isEnabled = false
        VimeoOTTApiClient.product(tv.vhx.branded.BrandedManager.brandedProduct).video(video).postComment(content, replyTo) { result ->
            post {
                // View.post brings the answer back to the main thread. The button is enabled again
                // whatever the result.
                postButton.isEnabled = true
                val comment = result.value
                val error = result.error
                when {
                    comment != null -> {
                        // The text is cleared only on success, so a failed comment stays in the
                        // field for another try.
                        input.text = null
                        hideKeyboard()
                        callback?.invoke(Action.CommentPosted(comment))
                    }
                    // A 403 answer becomes Forbidden and a 401 becomes RequestPermission. Any
                    // other error, including ones that are not RemoteError, and an answer with
                    // neither value nor error, ends in the failure toast.
                    error is ErrorType.RemoteError && error.response?.code() == 403 -> callback?.invoke(Action.Forbidden())
                    error is ErrorType.RemoteError && error.response?.code() == 401 -> callback?.invoke(Action.RequestPermission())
                    else -> ToastHelper.showToast(context, R.string.comment_post_failed)
                }
            }
        }
    }

    fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
    }

    fun showKeyboard() {
        // Requesting focus runs the focus handler, so a signed-out user gets a sign-in request
        // instead of a usable field.
        input.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }
}
