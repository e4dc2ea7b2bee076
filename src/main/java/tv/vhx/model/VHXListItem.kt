package tv.vhx.model

import com.activeandroid.annotation.Column
import com.google.gson.annotations.SerializedName
import tv.vhx.permission.PermissionManager

/**
 * Shared ancestor for list items.
 *
 * Handles all fields common to them, preparing them for display and providing convenience
 * functionality such as formatted descriptions or sanitized media URLs.
 */
abstract class VHXListItem : BaseModel() {
    /**
     * The item's name.
     */
    @Column(name = "name")
    @SerializedName("name")
    protected var nameRaw: String? = null

    /**
     * Unprocessed description as received from the API.
     */
    @Column(name = "description")
    @SerializedName("description")
    private var descriptionRaw: String? = null

    /**
     * Container object for list item's thumbnail images.
     */
    @SerializedName("thumbnail")
    protected var thumbnail: Thumbnail? = null

    /**
     * Small size thumbnail, if the container has one.
     */
    @Column(name = "thumbnail_small")
    var thumbnailSmall: String? = null
        get() {
            // A stored column value wins. The container is used only while the column is null.
            var rf: String? = field
            if (rf == null && thumbnail != null) rf = thumbnail!!.small
            return rf
        }

    /**
     * Medium size thumbnail, if the container has one.
     */
    @Column(name = "thumbnail_medium")
    var thumbnailMedium: String? = null
        get() {
            var rf: String? = field
            if (rf == null && thumbnail != null) rf = thumbnail!!.medium
            return rf
        }

    /**
     * Large size thumbnail, if the container has one.
     */
    @Column(name = "thumbnail_large")
    var thumbnailLarge: String? = null
        get() {
            var rf: String? = field
            if (rf == null && thumbnail != null) rf = thumbnail!!.large
            return rf
        }

    /**
     * Blurred version of the thumbnail, if the container has one.
     */
    @Column(name = "thumbnail_blurred")
    var thumbnailBlurred: String? = null
        get() {
            var rf: String? = field
            if (rf == null && thumbnail != null) rf = thumbnail!!.blurred
            return rf
        }

    var name: String
        /**
         * The item's name.
         */
        get() {
            return nameRaw ?: ""
        }
        set(value) {
            nameRaw = value
        }

    /**
     * The list item's description with all HTML tags stripped out.
     */
    val descriptionPlain: String by lazy {
        // First strip any leading/trailing whitespace from the raw (unformatted) description
        val raw = description

        // And then strip HTML tags
        HTML_TAGS.replace(raw, "")
    }

    /**
     * The list item's description as HTML, with all unsupported tags stripped out.
     */
    val descriptionHtml: String by lazy {
        // First strip any leading/trailing whitespace from the raw (unformatted) description
        val raw = description

        // Will need this later on
        val eLink = "<a href=\"$1\">$1</a>"

        // And then:
        var sanitized = raw

        // Remove all tags except <a>
        sanitized = HTML_UNSUPPORTED_TAGS.replace(sanitized, "")

        // Linkify plain URLs
        sanitized = PLAIN_URLS_NO_PROTO.replace(sanitized, eLink)
        // The separator is captured as $1 and written back, so text around the link keeps its
        // spacing. The "http" inside the new href follows a quote, not a space, so the www passes
        // below never relink it.
        sanitized = PLAIN_URLS_NO_PROTO_SRC.replace(sanitized, "$1<a href=\"$2\">$2</a>")
        // Linkify URLs starting with 'www', adding the protocol
        sanitized = PLAIN_URLS_WWW_NO_PROTO.replace(sanitized, "<a href=\"http://$1\">$1</a>")
        // This runs before newlines become <br />, because these patterns use \r and \n as URL
        // boundaries. Without the MULTILINE flag, the ^ patterns match only at the start of the
        // whole text.
        sanitized = PLAIN_URLS_WWW_NO_PROTO_SRC.replace(sanitized, "$1<a href=\"http://$2\">$2</a>")

        // Convert newlines to <br />
        sanitized = NEW_LINES.replace(sanitized, "<br />")
        sanitized
    }

    val listThumbnail: String?
        get() = thumbnailMedium

    /**
     * Both lazy descriptions read this once, so later changes to descriptionRaw don't reach them.
     */
    private val description: String
        get() {
            return descriptionRaw?.trim() ?: ""
        }

    /**
     * `true` when the user lacks permission for this item.
     */
    fun hasLock(): Boolean = !PermissionManager.hasPermission(this)

    /**
     * Determines when the description section should be displayed.
     * @return `true` when the item has a non-empty description
     */
    fun hasDescription(): Boolean {
        // This checks the tag-stripped text, so a description made only of tags or whitespace
        // counts as empty.
        return descriptionPlain.isNotEmpty()
    }

    /**
     * This copies the container URLs into the columns with spaces encoded, e.g. "a b.jpg" becomes
     * "a%20b.jpg". If there is no container, the columns keep their current values.
     */
    override fun store() {
        // Sanitize the URLs by encoding spaces.
        thumbnail?.apply {
            thumbnailSmall = small?.replace(SPACES, "%20")
            thumbnailMedium = medium?.replace(SPACES, "%20")
            thumbnailLarge = large?.replace(SPACES, "%20")
            thumbnailBlurred = blurred?.replace(SPACES, "%20")
        }
        super.store()
    }

    companion object {
        // -------------------------------------------------------------------------------
        // DESCRIPTION FORMATTING
        // -------------------------------------------------------------------------------
        private val HTML_TAGS = Regex("<[^>]+>")
        /**
         * This matches \n and \r\n. A lone \r is left as is.
         */
        private val NEW_LINES = Regex("\r?\n")

        // Remove all tags except <a>
        private val HTML_UNSUPPORTED_TAGS = Regex("<(?!/?a(?=>|\\s.*>))/?.*?>")

        // URLs starting with 'http', at the start or after a space or line break.
        // Characters allowed: all characters other than space and line breaks
        private val PLAIN_URLS_NO_PROTO = Regex("^(http[^ \r\n]+)")
        private val PLAIN_URLS_NO_PROTO_SRC = Regex("([ \r\n])(http[^ \r\n]+)")

        // Linkify URLS that start with 'www' but don't have the protocol
        private val PLAIN_URLS_WWW_NO_PROTO = Regex("^(www[^ \r\n]+)")
        /**
         * www inside an href built above follows "//" and link text follows ">", so neither is
         * matched again.
         */
        private val PLAIN_URLS_WWW_NO_PROTO_SRC = Regex("([ \r\n])(www[^ \r\n]+)")
        private val SPACES = Regex(" ")
    }
}
