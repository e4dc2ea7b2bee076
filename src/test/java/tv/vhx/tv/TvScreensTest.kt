/*
 * Runs the TV screens in a television-qualified Robolectric configuration against the test server.
 * The tests cover browse rows, video and collection details, in-app search, the global search
 * provider, signing in and out, the subscribe screen and playback. Screens are reached the way the
 * app reaches them: follow() takes the next started intent of a given class off an activity and
 * builds that activity with setup(). Visible content is checked by collecting every TextView text
 * under the decor view, or by reading adapters directly. Item and action clicks are sent straight
 * to the fragments' listeners rather than through key events.
 */
package tv.vhx.tv

import android.app.Activity
import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.ErrorSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tv.vhx.LauncherActivity
import tv.vhx.StandInTest
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.browse.MoviesHiddenBrand
import tv.vhx.model.VHXVideo
import tv.vhx.tv.browse.TvBrowseActivity
import tv.vhx.tv.browse.TvBrowseAdapter
import tv.vhx.tv.category.TvCategoryActivity
import tv.vhx.tv.collections.TvCollectionDetailsActivity
import tv.vhx.tv.player.TvPlaybackActivity
import tv.vhx.tv.presenter.CustomDetailsOverviewRowPresenter
import tv.vhx.tv.search.GlobalSearchSelectActivity
import tv.vhx.tv.search.TvSearchActivity
import tv.vhx.tv.search.TvSearchAdapter
import tv.vhx.tv.subscription.TvSubscribeActivity
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.tv.utils.CardViewAdapter
import tv.vhx.tv.video.TvVideoDetailActivity
import tv.vhx.video.VideoScreenTest
import java.time.Duration
import tv.vhx.video.playback.Playlist
import tv.vhx.video.playback.PlaylistItem

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class TvScreensTest : StandInTest() {

    /**
     * Collects the text of every TextView in the tree, depth-first, whether it is shown or not;
     * subclasses such as buttons are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * True when every given text appears somewhere in the tree, in any order; visibility and
     * position are not checked.
     */
    private fun shows(activity: Activity, vararg text: String) = texts(activity.window.decorView).containsAll(text.toList())

    /** A card's lock is visible (texts() also lists the hidden ones). */
    private fun showsALock(activity: Activity) =
            ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "Locked", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /** The next activity this one started of that class (browse may also start the subscribe screen). */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Consumes started intents one by one and skips those of other classes; if the queue runs
        // out first, error() fails the test and names the missing class.
        var intent: Intent
        do {
            intent = shadowOf(from).nextStartedActivity ?: error("${type.simpleName} not started")
        } while (intent.component?.className != type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun browse(): Pair<TvBrowseActivity, TvBrowseAdapter> {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val browse = follow(launcher, TvBrowseActivity::class.java)
        val adapter = browse.contentFragment!!.adapter as TvBrowseAdapter
        // Browse counts as ready when its last row is the settings row, whose header name is
        // empty, and the first row's cards have loaded.
        awaitMain { adapter.lastOrNull()?.headerItem?.name == "" && (adapter.first().adapter as CardViewAdapter).listItems.isNotEmpty() }
        return browse to adapter
    }

    /**
     * Calls the browse fragment's click listener directly; the item view holder and the row view
     * holder are passed as null.
     */
    private fun click(browse: TvBrowseActivity, item: Any, row: ListRow?) =
            (browse.contentFragment!!.onItemViewClickedListener as DefaultItemViewClickedListener).onItemClicked(null, item, null, row)

    /** Clicks an action of a details screen's details row. */
    private fun action(activity: BaseTvActivity<*>, id: Long) {
        val adapter = (activity.contentFragment as DetailsSupportFragment).adapter
        (adapter.getPresenter(adapter.get(0)) as FullWidthDetailsOverviewRowPresenter).onActionClickedListener.onActionClicked(Action(id))
    }

    @Test
    fun theTvStartShowsTheStandInRowsWithSettingsLast() {
        val (_, adapter) = browse()
        // Four content rows from the server, followed by the settings row with its empty header.
        assertEquals(listOf("Featured", "Drama", "Extras", "Northern Lights", ""), adapter.map { it.headerItem.name })
    }

    @Test
    fun browseWithNoServerAnsweringShowsTheErrorScreenAndItsButtonTakesItAway() {
        // Points the app at an address where no server answers, so browse's requests fail;
        // RestClient.reset() follows the base-URL change, as it does wherever these tests change
        // that setting.
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:9"
        RestClient.reset()
        val browse = follow(Robolectric.buildActivity(LauncherActivity::class.java).setup().get(), TvBrowseActivity::class.java)
        val error = { browse.supportFragmentManager.fragments.filterIsInstance<ErrorSupportFragment>().firstOrNull() }
        // A longer wait than usual, since the request has to fail before the error fragment
        // appears.
        awaitMain(30) { error() != null }
        assertEquals(browse.getString(tv.vhx.R.string.tv_error), error()!!.message)
        // The button listener is called with a null view; afterwards the error fragment is
        // expected to be removed.
        error()!!.buttonClickListener.onClick(null)
        awaitMain { error() == null }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out as Android does
    fun aDetailsRowBoundOffScreenOffersReadMoreForALongDescriptionOnceShown() {
        val intent = Intent(VHXApplication.context, TvVideoDetailActivity::class.java).putExtra("videoId", 103L)
        val detail = Robolectric.buildActivity(TvVideoDetailActivity::class.java, intent).setup().get()
        val fragment = detail.contentFragment as DetailsSupportFragment
        awaitMain { fragment.adapter != null }
        val presenter = fragment.adapter.getPresenter(fragment.adapter.get(0)) as CustomDetailsOverviewRowPresenter
        // A row bound while off screen, so not laid out, first with no description, then with one.
        val parent = FrameLayout(detail).apply { visibility = View.GONE }
        (detail.window.decorView as ViewGroup).addView(parent)
        val holder = presenter.onCreateViewHolder(parent).also { parent.addView(it.view); presenter.onViewAttachedToWindow(it) }
        fun row(description: String) = VHXListItemDetailsOverviewRow(context = detail, vhxListItem = RestClient.getBaseGsonBuilder().create()
                .fromJson("""{"id": 5, "title": "Row", "description": "$description"}""", VHXVideo::class.java))
        // The row is first bound with an empty description and given half a second of main-looper
        // time, then unbound, and the same holder is rebound with a long description.
        presenter.onBindViewHolder(holder, row(""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        presenter.onUnbindViewHolder(holder)
        // 40 copies of a 55-character sentence make 2200 characters, far more than the row shows.
        val long = row("A description longer than the few lines the row shows. ".repeat(40))
        presenter.onBindViewHolder(holder, long)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Making the parent visible is what lets layout run, and only then is showReadMore
        // expected to turn true.
        parent.visibility = View.VISIBLE
        awaitMain { long.showReadMore }
    }

    @Test
    fun aSignedInStartShowsContinueWatchingAndMyList() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        val (_, adapter) = browse()
        // Signed in, browse grows to 7 rows: Continue Watching and My List come before the five
        // rows shown to everyone.
        awaitMain { adapter.size() == 7 }
        assertEquals(listOf("Continue Watching", "My List", "Featured", "Drama", "Extras", "Northern Lights", ""), adapter.map { it.headerItem.name })
    }

    @Test
    fun signedOutTheSettingsCardSignsInThroughTheSubscribeFlowAndBrowseFollows() {
        val controller = Robolectric.buildActivity(TvBrowseActivity::class.java).setup()
        val browse = controller.get()
        val adapter = browse.contentFragment!!.adapter as TvBrowseAdapter
        awaitMain { adapter.lastOrNull()?.headerItem?.name == "" }
        // Selects the settings row, the last one, so that its cards are shown with their Sign in
        // text and lock.
        browse.contentFragment!!.setSelectedPosition(adapter.size() - 1, false)
        awaitMain { shows(browse, "Sign in") && showsALock(browse) }
        // The settings row's item is an empty string; clicked while signed out, it starts the
        // subscribe screen.
        click(browse, "", adapter.last())
        assertEquals(TvSubscribeActivity::class.java.name, shadowOf(browse).nextStartedActivity.component?.className)

        // The flow signs the user in over browse and ends.
        controller.pause()
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        controller.resume()
        awaitMain { shows(browse, "Sign out") && !showsALock(browse) && adapter.any { it.headerItem.name == "My List" } }
    }

    @Test
    fun aDetailUnderTheSubscribeFlowFollowsTheSignIn() {
        // An up-next playlist holding video 104, so the detail also shows Aftermath.
        val upNext = Playlist().apply { add(PlaylistItem(104L, "Aftermath", null, null)) }
        val intent = Intent(VHXApplication.context, TvVideoDetailActivity::class.java).putExtra("videoId", 103L).putExtra("playlist", upNext as Parcelable)
        val controller = Robolectric.buildActivity(TvVideoDetailActivity::class.java, intent).setup()
        val detail = controller.get()
        // Signed out, the detail shows a lock; after a sign-in while paused and a resume, it
        // offers My List and the lock is gone.
        awaitMain { shows(detail, "Homecoming", "Aftermath") && showsALock(detail) }
        controller.pause()
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        controller.resume()
        awaitMain { shows(detail, "Add to My List") && !showsALock(detail) }
    }

    @Test
    @Config(shadows = [MoviesHiddenBrand::class], instrumentedPackages = ["tv.vhx.util.Branded"])
    fun aBrandThatHidesMoviesLeavesOutTheMoviesRow() {
        // Row 17 is added on the server, yet with MoviesHiddenBrand shadowing Branded the rows are
        // the same five as in the default test.
        server.addBrowseRow(17)
        val (_, adapter) = browse()
        assertEquals(listOf("Featured", "Drama", "Extras", "Northern Lights", ""), adapter.map { it.headerItem.name })
    }

    @Test
    fun aSubmittedQueryShowsTheMatchingVideosRow() {
        val search = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        search.contentFragment!!.onQueryTextSubmit("long road")
        val results = search.contentFragment!!.resultsAdapter as TvSearchAdapter
        awaitMain { search.contentFragment!!.hasResults() }
        // Only the video row is checked: it holds the one title that matches long road.
        assertEquals(listOf("The Long Road"), (results.videoRow.adapter as CardViewAdapter).listItems.map { it.name })
    }

    @Test
    fun aLapsedSubscriberWhoLeavesBrowseDuringTheSplashIsSentToSubscribeOnReturn() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        // The signed-in user's subscriptions are ended on the server, so the account has lapsed.
        server.endSubscriptions("viewer@example.com")
        // Browse is paused straight after setup, the main-looper clock is moved on 3 seconds while
        // it is paused, and only then is it resumed.
        val browse = Robolectric.buildActivity(TvBrowseActivity::class.java).setup().pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        browse.resume()
        // Drains started intents until one targets TvSubscribeActivity; any() stops reading the
        // sequence at the first match.
        awaitMain { generateSequence { shadowOf(browse.get()).nextStartedActivity }.any { it.component?.className == TvSubscribeActivity::class.java.name } }
    }

    @Test
    fun aGlobalSearchResultOpensThatVideosDetail() {
        // The last path segment is produced by createIntentData from the type name and id 105.
        val data = Uri.parse("content://tv.vhx.search/video/" + GlobalSearchSelectActivity.createIntentData("videoType", 105))
        // It finishes in onCreate, so Android takes it no further.
        val select = Robolectric.buildActivity(GlobalSearchSelectActivity::class.java, Intent(Intent.ACTION_VIEW, data)).create().get()
        val detail = follow(select, TvVideoDetailActivity::class.java)
        awaitMain { shows(detail, "The Long Road") }
        assertTrue(select.isFinishing)
    }

    @Test
    fun theGlobalSearchProviderAnswersASuggestionQueryWithRowsThatOpenTheTitle() {
        // Queries the provider with the given selection arguments, or with null when none are
        // given, and pairs column 1 of each row with its intent data; use() closes the cursor.
        fun suggestions(uri: Uri, vararg args: String) = VHXApplication.context.contentResolver.query(uri, null, null, arrayOf(*args).takeIf { args.isNotEmpty() }, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(1) to it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) else null }.toList()
        }
        val query = Uri.parse("content://tv.vhx.search/" + SearchManager.SUGGEST_URI_PATH_QUERY)
        // With the query passed as a selection argument, drama matches the Drama collection, and
        // its data points at collectionType-15.
        assertEquals(listOf("Drama" to "content://tv.vhx.search/collectionType-15"), suggestions(query, "drama"))
        // Here the query text is a path segment after the query path, with a limit parameter, and
        // exactly one row is expected back.
        val (title, data) = suggestions(query.buildUpon().appendPath("road").appendQueryParameter("limit", "50").build()).single()
        assertEquals("The Long Road", title)

        // The searchable's action with the row's data, as the system sends it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
        // The row's data in a VIEW intent resolves, through the manifest, to
        // GlobalSearchSelectActivity.
        assertEquals(GlobalSearchSelectActivity::class.java.name, intent.resolveActivity(VHXApplication.context.packageManager).className)
        val select = Robolectric.buildActivity(GlobalSearchSelectActivity::class.java, intent).create().get()
        // Built from the row's data, the select activity starts the detail for video 105.
        assertEquals(105L, shadowOf(select).nextStartedActivity.getLongExtra("videoId", -1))
    }

    @Test
    fun signingOutFromTheSettingsRowRestartsBrowse() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        val (browse, adapter) = browse()
        // Clicked while signed in, the settings item opens a confirmation dialog, and its positive
        // button signs the user out.
        click(browse, "", adapter.last())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { !VHXApplication.preferences.isLoggedIn }
        // After sign-out, the browse started next carries FROM_SIGN_OUT_EXTRA set to true.
        val restarted = follow(browse, TvBrowseActivity::class.java)
        assertTrue(restarted.intent.getBooleanExtra(TvBrowseActivity.FROM_SIGN_OUT_EXTRA, false))
    }

    @Test
    fun aVideoCardOpensItsDetailAndPlayPlaysIt() {
        // Sets up the host so that Robolectric can bind the app's services and decode video for
        // playback.
        VideoScreenTest.setUpHost()
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        val (browse, adapter) = browse()
        // Signed in, Continue watching and My List come first.
        val featured = adapter.first { it.headerItem.name == "Featured" }
        awaitMain { (featured.adapter as CardViewAdapter).listItems.any { it.vhxId == 105L } }
        click(browse, (featured.adapter as CardViewAdapter).listItems.first { it.vhxId == 105L }, featured)
        val detail = follow(browse, TvVideoDetailActivity::class.java)
        awaitMain { shows(detail, "The Long Road", "A feature film about a drive across the plains.", "Pilot") }

        // The play-trailer action is expected to start playback for a result, at position 0.
        action(detail, VHXListItemDetailsOverviewRow.ACTION_PLAY_TRAILER)
        val play = shadowOf(detail).nextStartedActivityForResult
        // For example, 0x10064 and 0xffff gives 0x64, which is 100.
        assertEquals(100, play.requestCode and 0xffff) // a fragment's request code in the low bits
        assertEquals(0, play.intent.getIntExtra("position", -1))
        val playback = Robolectric.buildActivity(TvPlaybackActivity::class.java, play.intent).setup().get()
        // The position has to pass 0 and then rise past its first reading, which shows playback
        // moving forward.
        awaitMain(30) { playback.glue.currentPosition > 0 }
        val first = playback.glue.currentPosition
        awaitMain(30) { playback.glue.currentPosition > first }
        // The player's result carries the id of the played video.
        assertEquals(105L, shadowOf(playback).resultIntent.getLongExtra("videoId", -1))
    }

    @Test
    fun playingALockedVideoSignedOutOpensTheSubscribeFlow() {
        VideoScreenTest.setUpHost()
        val intent = Intent(VHXApplication.context, TvPlaybackActivity::class.java).putExtra("videoId", 101L)
        val playback = Robolectric.buildActivity(TvPlaybackActivity::class.java, intent).setup().get()
        // Signed out, opening the player for locked video 101 makes it finish and start the
        // subscribe screen instead.
        awaitMain { playback.isFinishing }
        assertEquals(TvSubscribeActivity::class.java.name, shadowOf(playback).nextStartedActivity.component?.className)
    }

    @Test
    fun myListOnADetailAddsTheVideoOnTheStandIn() {
        VideoScreenTest.signIn("viewer@example.com", "valley-pass-1")
        val intent = Intent(VHXApplication.context, TvVideoDetailActivity::class.java).putExtra("videoId", 103L)
        val detail = Robolectric.buildActivity(TvVideoDetailActivity::class.java, intent).setup().get()
        awaitMain { shows(detail, "Homecoming", "Add to My List") }
        action(detail, VHXListItemDetailsOverviewRow.ACTION_TOGGLE_MY_LIST)
        awaitMain { shows(detail, "Remove from My List") }
        // The server keeps watchlist entries as type:id strings.
        assertTrue("video:103" in server.watchlist("viewer@example.com"))
    }

    @Test
    fun aCollectionDetailListsItsVideosAndStartWatchingPlaysTheFirst() {
        val intent = Intent(VHXApplication.context, TvCollectionDetailsActivity::class.java).putExtra("collectionId", 14L)
        val detail = Robolectric.buildActivity(TvCollectionDetailsActivity::class.java, intent).setup().get()
        // Collection 14 lists its two videos and offers Start watching.
        awaitMain { shows(detail, "Extras", "Behind the Scenes", "Director's Commentary", "Start watching") }
        action(detail, VHXListItemDetailsOverviewRow.ACTION_START_WATCHING)
        // Start watching plays 106, the collection's first video, with a playlist of both videos,
        // 106 then 107, in order.
        val play = shadowOf(detail).nextStartedActivity
        assertEquals(TvPlaybackActivity::class.java.name, play.component?.className)
        assertEquals(106L, play.getLongExtra("videoId", -1))
        assertEquals(listOf(106L, 107L), play.getParcelableExtra<Playlist>("playlist")!!.map { it.id })
    }

    @Test
    fun theCountCellOpensTheCategoryGrid() {
        val (browse, adapter) = browse()
        val featured = adapter.first()
        // The click passes the count cell's formatted text for 3 videos as the item, and the
        // Featured row as its row.
        click(browse, VHXApplication.context.getString(tv.vhx.R.string.tv_videos_count, 3), featured)
        val grid = follow(browse, TvCategoryActivity::class.java)
        awaitMain { shows(grid, "Featured", "The Long Road", "Pilot", "Launch Night") }
    }
}
