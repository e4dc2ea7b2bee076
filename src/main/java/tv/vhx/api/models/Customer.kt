package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * A customer of the site with the products it holds.
 */
data class Customer(
    @SerializedName("_links") val links: CustomerLinks?,
    @SerializedName("_embedded") val embedded: CustomerEmbedded?,
    val id: Long,
    val name: String?,
    val email: String?,
    val location: CustomerLocation?
) : JSONModel() {

    /**
     * True when one of the customer's active products is the given one.
     */
    fun hasSubscriptionFor(productId: Long): Boolean =
        embedded?.products?.any { it.id == productId && it.isActive } == true
}
