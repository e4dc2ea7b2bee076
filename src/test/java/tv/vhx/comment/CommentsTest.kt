/*
 * Drives the comment box, the comment list and the comment detail screen on Robolectric activities
 * against the test server, then checks both what the server stored and what the screens show. A
 * test that needs a user signs in through VideoScreenTest.signIn, posts with box() and post(), and
 * reads results from the server with commentsOnStandIn() and from the list with cells(). Every
 * action a box hands to its callback is appended to the shared actions list, so tests wait on that
 * list before they read the server.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.StandInTest
import tv.vhx.api.RestClient
import tv.vhx.api.models.Comment
import tv.vhx.model.VHXVideo
import tv.vhx.video.VideoScreenTest

@RunWith(RobolectricTestRunner::class)
class CommentsTest : StandInTest() {

    /**
     * Created lazily and shared by box() and commentsView(), each of which replaces the activity's
     * content view with its own.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val video = VHXVideo().apply { vhxId = 101; name = "Pilot" }
    /**
     * Receives every action from every box built in a test, in order, so a second box's answer is
     * at index 1.
     */
    private val actions = mutableListOf<Any>()

    /**
     * Configures the box for video 101, the same id commentsOnStandIn() and commentsView() read
     * back.
     */
    private fun box() = CommentBox(activity).also {
        activity.setContentView(it)
        it.configureForVideo(video) { action -> actions.add(action) }
    }

    private fun post(box: CommentBox, text: String) {
        box.findViewById<EditText>(R.id.comment_box_input).setText(text)
        box.findViewById<View>(R.id.comment_box_post).performClick()
    }

    /**
     * Asks the server directly for page 1 of up to 50 comments on video 101, newest first; the !!
     * fails the test if the response has no body.
     */
    private fun commentsOnStandIn(): List<Comment> =
            RestClient.getApiServices().fetchComments("${server.baseUrl()}/videos/101", 1, 50, "newest").execute().body()!!.elements

    private fun commentsView() = CommentsView(activity).also {
        // A fixed 1080x1920 size gives the RecyclerView room to lay out, so it creates cells.
        activity.setContentView(it, FrameLayout.LayoutParams(1080, 1920))
        it.setVideo(101)
    }

    /**
     * Reads attached child views, not adapter items, so the result stays empty until the list has
     * laid out.
     */
    private fun CommentsView.cells() = findViewById<RecyclerView>(R.id.comments_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun aSubscriberPostsACommentAndTheListShowsIt() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        post(box(), "Loved the snow.")
        awaitMain { actions.any { it is CommentBox.Action.CommentPosted } }
        assertEquals(listOf("Loved the snow."), commentsOnStandIn().map { it.content })
        val view = commentsView()
        awaitMain { view.cells().isNotEmpty() }
        assertEquals("Loved the snow.", view.cells()[0].findViewById<TextView>(R.id.comment_content).text.toString())
    }

    @Test
    fun signedOutUserIsAskedToSignInAndAnUnpaidOneIsForbidden() {
        // Signed out, RequestPermission is already the only action without any waiting, and
        // nothing reaches the server.
        post(box(), "Hello")
        assertTrue(actions.single() is CommentBox.Action.RequestPermission)
        VideoScreenTest.signIn("pending@example.com", "valley-pass-2")
        post(box(), "Hello")
        awaitMain { actions.size == 2 }
        assertTrue(actions[1] is CommentBox.Action.Forbidden)
        assertTrue(commentsOnStandIn().isEmpty())
    }

    /** The options offered on the comment of the cell, then the one chosen. */
    private fun options(cell: View, choose: String? = null): List<String> {
        cell.findViewById<View>(R.id.comment_options).performClick()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { findList(it)!! }
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Clicks the entry at the position of the chosen label among the labels just read.
        choose?.let { list.performItemClick(null, items.indexOf(it), 0) }
        return items
    }

    /**
     * Depth-first: returns the view itself if it is a ListView, otherwise the first ListView found
     * among its children in order, or null.
     */
    private fun findList(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    @Test
    fun deleteIsOfferedOnlyOnOnesOwnCommentAndRemovesIt() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        post(box(), "Mine")
        awaitMain { actions.isNotEmpty() }
        val view = commentsView()
        awaitMain { view.cells().size == 1 }
        // The other account is signed in without rebuilding the list, and the options read here
        // offer it only Copy.
        VideoScreenTest.signIn("pending@example.com", "valley-pass-2")
        assertEquals(listOf("Copy"), options(view.cells()[0]))
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        assertEquals(listOf("Copy", "Delete"), options(view.cells()[0], choose = "Delete"))
        awaitMain { commentsOnStandIn().isEmpty() && view.cells().isEmpty() }
    }

    @Test
    fun aReplyAppearsUnderItsCommentInTheDetail() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        post(box(), "Question?")
        awaitMain { actions.isNotEmpty() }
        // The posted comment taken from the box's action is the one the detail screen is opened
        // for.
        val comment = (actions[0] as CommentBox.Action.CommentPosted).comment
        val detail = CommentDetailFragment.newInstance(video, comment) {}
        val home = Robolectric.buildActivity(tv.vhx.home.HomeActivity::class.java).setup().get()
        home.navigateToFragment(detail, "comment")
        awaitMain { detail.view != null }
        post(detail.view!!.findViewById(R.id.comment_reply_box), "Answer.")
        val replies = detail.view!!.findViewById<RecyclerView>(R.id.comment_replies_list)
        // One child means the reply posted from the detail's own reply box now shows under the
        // comment.
        awaitMain { replies.childCount == 1 }
        assertEquals("Answer.", replies.getChildAt(0).findViewById<TextView>(R.id.comment_content).text.toString())
    }
}
