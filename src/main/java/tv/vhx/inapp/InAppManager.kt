/*
 * Wraps the Play billing service at API version 3 for subscriptions: it fetches item details,
 * lists owned purchases and starts a buy flow. Each service call runs on a new background thread,
 * and the result goes back to the caller's callback as a RequestResult posted on the main thread.
 * A buy is split across two calls: buy stores the callback in currentBuyRequestCallback and opens
 * the purchase screen, then the host activity must pass its onActivityResult here, which resolves
 * and clears that callback.
 */
package tv.vhx.inapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import tv.vhx.extension.debugLog
import tv.vhx.extension.flattenMap

private const val BUY_INTENT_KEY = "BUY_INTENT"

private const val PURCHASE_LIST_KEY = "INAPP_PURCHASE_DATA_LIST"

private const val RESPONSE_CODE_KEY = "RESPONSE_CODE"

private const val SUBSCRIPTIONS_DETAILS_LIST_KEY = "DETAILS_LIST"

private const val ITEM_ID_LIST_KEY = "ITEM_ID_LIST"

private const val API_VERSION = 3

private const val SUBSCRIPTIONS_TYPE = "subs"

private const val SUCCESS_CODE = 0

private const val REQUEST_CODE = 1001

private const val EXCEPTION_BUY_REQUEST_PENDING_MESSAGE = "There is a buy request pending"

private const val EXCEPTION_BUY_INTENT_NOT_AVAILABLE_MESSAGE = "Buy intent not a available"

private const val EXCEPTION_UNKNOWN_ERROR_MESSAGE = "An unknown error occurred"

private const val EXCEPTION_FAILED_WITH_CODE_MESSAGE = "Failed with response code: %d"

class InAppManager(
        private val appPackage: String,
        private val service: IInAppBillingService,
        inAppList: List<String>) {

  private val inAppList = arrayListOf<String>()
  
  init {
    // Copying through a HashSet drops duplicate ids but loses their order, so ["a","b","a"]
    // becomes two entries in no set order.
    this.inAppList.addAll(HashSet(inAppList).toMutableList())
  }

  /**
   * Holds the callback of the single pending buy, and non-null means a buy is in progress. It is
   * cleared when buy fails or when onActivityResult handles the result.
   */
  var currentBuyRequestCallback: ((RequestResult<Boolean>) -> Unit)? = null

  sealed class RequestResult<T> {

    class Completed<T>(val value: T) : RequestResult<T>()

    class Failed<T>(val error: Exception) : RequestResult<T>()
  }

  /**
   * Posts to the main looper so callbacks run on the UI thread, whichever thread calls this.
   */
  fun runOnUiThread(function: () -> Unit) = Handler(
          Looper.getMainLooper()).post(function)

  fun requestSubscriptions(callback: ((RequestResult<List<Subscription>>) -> Unit)? = null) {
    thread {
      val skusBundle = Bundle()
      skusBundle.putStringArrayList(ITEM_ID_LIST_KEY, inAppList)
      try {
        val skus = service.getSkuDetails(API_VERSION, appPackage,
                SUBSCRIPTIONS_TYPE, skusBundle)
        debugLog("SKU:$skus")
        val response = skus.getInt(RESPONSE_CODE_KEY)
        // A non-zero code becomes a Failed result that carries the code, for example code 3 gives
        // "Failed with response code: 3".
        if (response == SUCCESS_CODE) {
          // The lambda returns null for a details string whose JSON fails to parse. A missing
          // details list gives an empty Completed list.
          val list = skus.getStringArrayList(SUBSCRIPTIONS_DETAILS_LIST_KEY)
                  ?.flattenMap { s: String ->
                    try {
                      Subscription.fromJson(JSONObject(s))
                    } catch (error: Exception) {
                      error.printStackTrace()
                      null
                    }
                  } ?: emptyList()
          runOnUiThread {
            callback?.invoke(RequestResult.Completed(list))
          }
        } else {
          runOnUiThread {
            callback?.invoke(RequestResult.Failed(Exception(
                    String.format(Locale.US, EXCEPTION_FAILED_WITH_CODE_MESSAGE, response))))
          }
        }
      } catch (error: Exception) {
        runOnUiThread {
          callback?.invoke(RequestResult.Failed(error))
        }
      }
    }
  }

  fun requestPurchases(callback: ((RequestResult<List<PurchaseData>>) -> Unit)? = null) {
    thread {
      try {
        // Passing a null continuation token asks for the first page of purchases, and no later
        // pages are requested.
        val buyIntentBundle = service.getPurchases(API_VERSION, appPackage, SUBSCRIPTIONS_TYPE,
                null)
        val purchaseDataList = ArrayList<PurchaseData>()
        val list = buyIntentBundle.getStringArrayList(PURCHASE_LIST_KEY)
        list?.forEach { purchaseData ->
          purchaseDataList.add(Gson().fromJson(purchaseData, PurchaseData::class.java))
        }
        // Sorting uses PurchaseData's own ordering. When the key is absent, the result is an empty
        // Completed list.
        if (list != null) Collections.sort(purchaseDataList)
        runOnUiThread {
          callback?.invoke(RequestResult.Completed(purchaseDataList))
        }
      } catch (error: Exception) {
        runOnUiThread {
          callback?.invoke(RequestResult.Failed(error))
        }
      }
    }
  }

  fun buy(targetActivity: Activity, itemId: String, callback: ((RequestResult<Boolean>) -> Unit)? = null) {
    // A second buy while one is pending fails at once on the caller's thread and leaves the stored
    // callback untouched.
    if (currentBuyRequestCallback != null) {
      callback?.invoke(RequestResult.Failed(Exception(
              EXCEPTION_BUY_REQUEST_PENDING_MESSAGE)))
      return
    }
    currentBuyRequestCallback = callback
    thread {
      try {
        // A fresh random UUID is sent as the developer payload for each buy.
        val requestUuid = UUID.randomUUID().toString()
        val buyIntentBundle = service.getBuyIntent(API_VERSION, appPackage, itemId, SUBSCRIPTIONS_TYPE,
                requestUuid)
        val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>(BUY_INTENT_KEY)
        if (pendingIntent != null) {
          // The buy screen is started from the main thread, as activities must be.
          runOnUiThread {
            targetActivity.startIntentSenderForResult(
                    pendingIntent.intentSender, REQUEST_CODE, Intent(), 0, 0, 0)
          }
        } else {
          runOnUiThread {
            callback?.invoke(RequestResult.Failed(Exception(
                    EXCEPTION_BUY_INTENT_NOT_AVAILABLE_MESSAGE)))
          }
          // Clearing the callback lets a new buy start. It is cleared on this background thread,
          // possibly before the posted failure runs.
          currentBuyRequestCallback = null
        }
      } catch (error: Exception) {
        runOnUiThread {
          callback?.invoke(RequestResult.Failed(error))
        }
        currentBuyRequestCallback = null
      }
    }
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, @Suppress("UNUSED_PARAMETER") data: Intent?) {
    // Results with another request code, or with no buy pending, are ignored.
    if (requestCode == REQUEST_CODE && currentBuyRequestCallback != null) {
      try {
        when (resultCode) {
          // RESULT_OK maps to true and RESULT_CANCELED to false. Any other code maps to Failed.
          Activity.RESULT_OK -> currentBuyRequestCallback?.invoke(RequestResult.Completed(true))
          Activity.RESULT_CANCELED -> currentBuyRequestCallback?.invoke(RequestResult.Completed(false))
          else -> currentBuyRequestCallback?.invoke(RequestResult.Failed(Exception(
                  EXCEPTION_UNKNOWN_ERROR_MESSAGE)))
        }
      } catch (error: Exception) {
        // If the callback itself throws, it is called again with that exception as a Failed
        // result.
        currentBuyRequestCallback?.invoke(RequestResult.Failed(error))
      }
      // Clearing the callback after it runs allows the next buy. The data intent is not read.
      currentBuyRequestCallback = null
    }
  }
}
