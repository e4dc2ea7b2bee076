package tv.vhx.util.db

import androidx.annotation.MainThread

import com.activeandroid.ActiveAndroid

import io.reactivex.schedulers.Schedulers

import tv.vhx.VHXApplication

/**
 * A Transaction channel to perform database action in a thread while doing UI callback in the main
 * thread.
 */
class DBTransaction<T> private constructor(private val dbAction: DBAction<T>) {

    interface DBAction<out T> {
        fun apply(): T
    }

    interface DBResult<T> {
        @MainThread
        fun onResult(successful: Boolean, result: T?)
    }

    companion object {
        fun <T> prepare(dbAction: DBAction<T>): DBTransaction<T> {
            return DBTransaction(dbAction)
        }
    }

    /**
     * Commits a transaction which will call the action provided in an io thread.
     *
     * @param dbResult The callback result which will be called from the main thread with the result returned by the
     * action. Is called regardless of the transaction end result.
     */
    @JvmOverloads
    fun commit(dbResult: DBResult<in T>? = null) {
        // Kept on the instance, so committing the same transaction twice replaces the earlier
        // callback.
        this.dbResult = dbResult

        Schedulers.io().scheduleDirect {
            try {
                ActiveAndroid.beginTransaction()

                // The result is stored before success is marked, so the posted callback can read
                // it.
                result = dbAction.apply()

                ActiveAndroid.setTransactionSuccessful()

                // This callback is posted before endTransaction runs in finally, so on the main
                // thread it may run before the commit is complete.
                callResultCallback(true)
            } catch (e: Exception) {
                e.printStackTrace()

                // On failure, result keeps whatever it held before, which is null unless a
                // previous commit set it.
                callResultCallback(false)
            } finally {
                ActiveAndroid.endTransaction()
            }
        }
    }

    private var result: T? = null

    private var dbResult: DBResult<in T>? = null

    /**
     * Calls the callback to get the return value of the DB operation.
     */
    private fun callResultCallback(success: Boolean) {
        // Posted to the main thread, matching the MainThread contract of onResult.
        VHXApplication.uiHandler.post {
            dbResult?.onResult(success, result)
        }
    }

}
