package tv.vhx.api.legacy

import tv.vhx.api.legacy.retrofit.RetrofitError

/**
 * Why a list page could not be loaded: no answer at all (network) or an HTTP status.
 */
class ListReceiverError(val statusCode: Int?, val message: String?) {

    fun isNetworkError(): Boolean = statusCode == null

    companion object {
        /**
         * No response means no status, which isNetworkError() reads as a network failure.
         */
        fun fromRetrofitError(error: RetrofitError): ListReceiverError =
            ListReceiverError(error.response?.code(), error.message)
    }
}
