package tv.vhx.watching

import android.content.Context
import com.activeandroid.query.Select
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.DBManager
import tv.vhx.model.PlayState
import tv.vhx.model.VHXCollection
import tv.vhx.model.VHXItem
import tv.vhx.model.VHXListItem
import tv.vhx.model.VHXVideo
import tv.vhx.util.db.DBTransaction

/**
 * The "continue watching" row (id -1): the stored videos begun and not finished.
 */
object ResumeManager {
    const val CONTINUE_WATCHING_COLLECTION_ID = -1L

    fun updateResume(context: Context, product: VHXItem, callback: (VHXCollection?, List<VHXListItem>?) -> Unit) {
        DBTransaction.prepare(object : DBTransaction.DBAction<List<VHXListItem>> {
            override fun apply(): List<VHXListItem> = Select().from(PlayState::class.java).execute<PlayState>()
                    .filter { it.timecode > 0 && it.timecode < it.duration }
                    .mapNotNull { DBManager.get(VHXVideo::class.java, it.vhxId) }
        }).commit(object : DBTransaction.DBResult<List<VHXListItem>> {
            override fun onResult(successful: Boolean, result: List<VHXListItem>?) {
                val collection = VHXCollection().apply {
                    vhxId = CONTINUE_WATCHING_COLLECTION_ID
                    name = context.getString(R.string.tv_continue_watching)
                    itemId = product.vhxId
                }
                callback(collection, result)
            }
        })
    }
}
