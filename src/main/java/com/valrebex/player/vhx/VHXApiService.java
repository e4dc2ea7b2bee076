package com.valrebex.player.vhx;

import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The VHX API endpoints the player uses; built by {@link VHXApiClient}.
 */
interface VHXApiService {

    /**
     * The id fills the path, which is resolved against the client's base URL.
     */
    @GET("videos/{id}")
    Call<VHXVideoInfo> fetchVideoInfo(@Path("id") long videoId);

    /**
     * Lists the video's files, one entry per quality.
     */
    @GET("videos/{id}/files")
    Call<List<VHXVideoQuality>> fetchVideoFiles(@Path("id") long videoId);
}
