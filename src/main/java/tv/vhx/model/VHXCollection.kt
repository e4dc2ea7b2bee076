package tv.vhx.model

import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.google.gson.annotations.SerializedName
import java.util.regex.Pattern
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager

@Suppress("unused")
@Table(name = "VHXCollection")
class VHXCollection : VHXListItem() {

    @SerializedName("slug")
    @Column(name = "slug")
    var slug: String? = null

    @SerializedName("banner")
    private var _banner: Thumbnail? = null

    @SerializedName("_links")
    private var _links: Links? = null

    @SerializedName("_embedded")
    private var _embedded: Embedded? = null

    @Column(name = "banner_small")
    private var banner_small: String? = null

    @Column(name = "banner_medium")
    private var banner_medium: String? = null

    @Column(name = "banner_large")
    private var banner_large: String? = null

    @Column(name = "banner_blurred")
    private var banner_blurred: String? = null

    @Column(name = "hasFreeVideos")
    @SerializedName("has_free_videos")
    var hasFreeVideos: Boolean = false

    @SerializedName("type")
    @Column(name = "type")
    var type: String? = null

    @SerializedName("items_count")
    @Column(name = "itemsCount")
    var itemsCount: Int = 0

    @SerializedName("files_count")
    @Column(name = "filesCount")
    private var filesCount: Int = 0

    @SerializedName("videos_count")
    @Column(name = "videosCount")
    private var videosCount: Int = 0

    @SerializedName("seasons_count")
    @Column(name = "seasonsCount")
    private var seasonsCount: Int = 0

    @SerializedName("is_featured")
    var isFeatured = false
        private set

    @Column(name = "hmURI")
    var hmURI: String? = null

    @Column(name = "itemId")
    var itemId: Long = 0

    @Column(name = "links_items")
    var links_items: String? = null

    /**
     * Collection page URL
     */
    @Column(name = "links_collection_page")
    var links_collection_page: String? = null

    /**
     * Trailer id associated to the Collection
     */
    @Column(name = "trailerId")
    var trailerId: Long = 0

    /**
     * The [CollectionType] derived from [type], [CollectionType.GENERIC] when there is no type.
     */
    val collectionType: CollectionType
        get() = type?.let { CollectionType.fromString(it) } ?: CollectionType.GENERIC

    enum class CollectionType (val value: String) {
        GENERIC(""),
        SERIES("series"),
        SEASON("season"),
        PLAYLIST("playlist"),
        MOVIE("movie"),
        CATEGORY("category"),
        DYNAMIC("dynamic");

        override fun toString(): String = value

        companion object {
            fun fromString(type: String): CollectionType {
                // An exact value match wins; any other type containing "category", such as one
                // marked with "*" in store, still maps to CATEGORY.
                return values().find { it.value == type }
                        ?: if (type.contains("category")) {
                            CATEGORY
                        } else {
                            GENERIC
                        }
            }
        }
    }

    fun getItemsUrl(): String? = links_items
            ?: _links?.items?.href

    /**
     * A string with a formatted count and its localized unit.
     *
     * The returned [String] is localized where the unit, derived from the type, is
     * translated according to the current locale and the quantity to correctly taken from the
     * platform itself.
     *
     * @return A [String] containing: [seasonsCount] seasons, [videosCount] videos or an empty
     * [String] if there are neither.
     */
    val formattedCount: String get() = when {
        // Seasons take precedence over videos, for example 3 seasons and 12 videos give "3
        // seasons".
        seasonsCount > 0 -> "$seasonsCount ${VHXApplication.getQuantityString(seasonsCount, R.plurals.seasons)}"
        videosCount > 0 -> "$videosCount ${VHXApplication.getQuantityString(videosCount, R.plurals.videos)}"
        else -> ""
    }

    override fun store() {
        _banner?.let {
            banner_small = it.small
            banner_medium = it.medium
            banner_large = it.large
            banner_blurred = it.blurred
        }

        //TODO Make this the right way
        if (slug == VHXApplication.getString(R.string.my_list_slug)) {
            // The my list and resume collections get fixed negative ids, -2 and -1, so they never
            // clash with ids parsed from URLs.
            vhxId = -2
        } else if (slug == VHXApplication.getString(R.string.resume_slug)) {
            vhxId = -1
        }

        //Let's process the link part, as it has vhxId inside
        _links?.let {
            try {
                //Take the URL from self
                it.self?.href?.let { itHref ->
                    hmURI = itHref
                }

                //Take the URL from items
                it.items?.href?.let { itHref ->
                    links_items = itHref
                    // The items URL is the fallback for hmURI when there is no self link.
                    if (hmURI == null) {
                        hmURI = itHref
                    }
                }

                //When the vhxId is not available, process it from the URL
                if (vhxId == 0L && hmURI != null) {
                    // For "…/collections/123/items" the digits after "collections/" give 123.
                    val matcher = Pattern.compile("collections/" + "([0-9]+)").matcher(hmURI!!)
                    if (matcher.find()) {
                        vhxId = matcher.group(1)
                                .toLongOrNull() ?: 0L
                    } else {
                        // No numeric id in the URL: derive a negative id from its hash
                        vhxId = -Math.abs(hash(hmURI!!))

                    }
                }

                //Take the URL from collection_page
                it.collection_page?.href?.let { itHref ->
                    links_collection_page = when {
                        // Only a missing "http" prefix is added, so "https" links stay as they
                        // are.
                        !itHref.startsWith("http") -> "http://$itHref"
                        else -> itHref
                    }
                }
            } catch (e: Exception) {
                // A failure in link parsing is only logged, and storing carries on with whatever
                // fields were set.
                e.printStackTrace()
            }
        }


        // Written once the id is final (fixed, or parsed from the URL). Only the first 50
        // positions get an order record; the owner type decides which order table is used.
        if (position < 50 && _owner is VHXItem) {
            itemId = _owner.vhxId

            // A null type is stored as a tab order, the same as a category.
            if (type != null && !type!!.contains("category")) {
                VHXItemOrder(_owner.vhxId, vhxId, position).store()
            } else {
                VHXCollectionsTabOrder(_owner.vhxId, vhxId, position).store()
            }
        } else if (position < 50 && _owner is VHXCollection) {
            VHXCollectionOrder(_owner.vhxId, vhxId, position).store()
        }

        // This runs on every store, so storing the same object twice subtracts filesCount twice.
        itemsCount -= filesCount

        //Mark the type when the item count matches neither the videos nor the seasons count
        if (itemsCount != videosCount && itemsCount != seasonsCount) {
            // A null type stays null, as no type to mark.
            type = type?.let { "$it*" }
        }


        //Process _embedded object
        _embedded?.let {
            it.trailer?.let { video ->
                trailerId = video.vhxId
                video.store()
            }
        }

        // A trailer id from the embedded object wins; otherwise it is looked up from the database,
        // passing the current value.
        if (trailerId <= 0) {
            trailerId = DBManager.getTrailerId(this, trailerId)
        }

        // The parent store runs last so the fields computed above are the ones saved.
        super.store()
    }

    /**
     * A 31-multiplier string hash seeded with 7 that overflows silently; Math.abs of
     * Long.MIN_VALUE stays negative, so the result is still negative.
     */
    private fun hash(string: String): Long {
        val h = 7L
        return string.fold(h) { acc, c -> acc * 31 + c.toInt() }
    }

    private inner class Links {
        @SerializedName("self")
        var self: Link? = null

        @SerializedName("items")
        var items: Link? = null

        @SerializedName("collection_page")
        var collection_page: Link? = null
    }

    private inner class Link {
        @SerializedName("href")
        var href: String? = null
    }

    private inner class Embedded {
        @SerializedName("trailer")
        var trailer: VHXVideo? = null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Banners, links, URIs, itemId and isFeatured are left out here but are used in hashCode,
        // so two equal objects can have different hash codes.
        if (!super.equals(other)) return false

        other as VHXCollection

        if (slug != other.slug) return false
        if (hasFreeVideos != other.hasFreeVideos) return false
        if (type != other.type) return false
        if (itemsCount != other.itemsCount) return false
        if (filesCount != other.filesCount) return false
        if (videosCount != other.videosCount) return false
        if (seasonsCount != other.seasonsCount) return false
        if (trailerId != other.trailerId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (slug?.hashCode() ?: 0)
        result = 31 * result + (_banner?.hashCode() ?: 0)
        result = 31 * result + (banner_small?.hashCode() ?: 0)
        result = 31 * result + (banner_medium?.hashCode() ?: 0)
        result = 31 * result + (banner_large?.hashCode() ?: 0)
        result = 31 * result + (banner_blurred?.hashCode() ?: 0)
        result = 31 * result + hasFreeVideos.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + itemsCount
        result = 31 * result + filesCount
        result = 31 * result + videosCount
        result = 31 * result + seasonsCount
        result = 31 * result + isFeatured.hashCode()
        result = 31 * result + (hmURI?.hashCode() ?: 0)
        result = 31 * result + itemId.hashCode()
        result = 31 * result + (_links?.hashCode() ?: 0)
        result = 31 * result + (links_items?.hashCode() ?: 0)
        result = 31 * result + (links_collection_page?.hashCode() ?: 0)
        result = 31 * result + (_embedded?.hashCode() ?: 0)
        result = 31 * result + trailerId.hashCode()
        return result
    }
}
