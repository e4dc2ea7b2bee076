package tv.vhx.api.models

import com.google.gson.Gson

/**
 * A model that is sent to the API as its JSON form.
 */
abstract class JSONModel {
    fun toJsonFormat(): String = Gson().toJson(this)
}
