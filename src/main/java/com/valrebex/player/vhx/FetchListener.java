/*
 * Callback pair that receives either a non-null result or the cause of the failure.
 */
package com.valrebex.player.vhx;

import androidx.annotation.NonNull;

public interface FetchListener<T> {
    void onSuccess(@NonNull T result);

    void onFailure(Throwable t);
}
