package tv.vhx.api.legacy.retrofit;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;
import tv.vhx.api.RestClient;

/**
 * A failed call: either the server answered outside 2xx (getResponse() is that answer) or the
 * network failed (getResponse() is null).
 */
public class RetrofitError extends Exception {

    @Nullable private final Response response;
    @Nullable private final String errorBody;

    /**
     * cause is null for HTTP errors; response and errorBody are null for network errors.
     */
    private RetrofitError(String message, @Nullable Response response, @Nullable String errorBody, @Nullable Throwable cause) {
        super(message, cause);
        this.response = response;
        this.errorBody = errorBody;
    }

    /** The body is read at once, since it can be read only once. */
    public static RetrofitError httpError(retrofit2.Response<?> response) {
        String body = null;
        try {
            if (response.errorBody() != null) {
                body = response.errorBody().string();
            }
        } catch (IOException ignored) {
            // the status alone is still reported
        }
        // The message is the status and reason, as in "404 Not Found". body stays null when the
        // answer had none or it could not be read.
        return new RetrofitError(response.code() + " " + response.message(), response.raw(), body, null);
    }

    public static RetrofitError networkError(Throwable cause) {
        // The message is null when the cause carries none.
        return new RetrofitError(cause.getMessage(), null, null, cause);
    }

    @Nullable
    public Response getResponse() {
        return response;
    }

    /** The error body parsed as the given type; null when there is none. */
    @Nullable
    public <T> T bodyAs(Class<T> type) {
        if (errorBody == null) {
            return null;
        }
        Gson gson = RestClient.getBaseGsonBuilder().create();
        // A body that is not valid JSON for the type makes Gson throw JsonSyntaxException, which
        // is not caught here.
        return gson.fromJson(errorBody, type);
    }
}
