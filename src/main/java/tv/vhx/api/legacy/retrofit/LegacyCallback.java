package tv.vhx.api.legacy.retrofit;

import androidx.annotation.NonNull;

import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * A Retrofit 2 callback in the older two-method form: success for any 2xx answer (202 and 204
 * included) with the raw answer, failure for anything else and for network errors.
 */
public abstract class LegacyCallback<T> implements Callback<T> {

    public abstract void success(T body, @NonNull Response response);

    public abstract void failure(@NonNull RetrofitError error);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull retrofit2.Response<T> response) {
        if (response.isSuccessful()) {
            // A 204 or 205 answer has no body, so success() gets a null body for it.
            success(response.body(), response.raw());
        } else {
            failure(RetrofitError.httpError(response));
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        // Errors with no HTTP answer land here, so the error's getResponse() is null.
        failure(RetrofitError.networkError(t));
    }
}
