package tv.vhx.extension

import android.util.Log

/**
 * Logs a debug line tagged with the caller's class name.
 */
fun Any.debugLog(message: String) {
    Log.d(javaClass.simpleName, message)
}

/**
 * Logs a debug line tagged with the class name of the given context object.
 */
@JvmName("debugLogFor")
fun debugLog(context: Any, message: String) {
    Log.d(context.javaClass.simpleName, message)
}
