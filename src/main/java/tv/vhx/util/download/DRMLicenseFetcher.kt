/*
 * Obtains a Widevine offline license for a DASH stream with ExoPlayer's DRM classes.
 * getOfflineLicenseHelper builds a helper from a framework MediaDrm and the caller's license
 * callback. The caller then passes that helper to getLicenseId, which loads the manifest from a
 * local file or over HTTP, reads the DRM init data of the first period's format and has the helper
 * download the license. The key set id it returns identifies the stored license.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.util.Util

import java.io.IOException

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
object DRMLicenseFetcher {

    @Throws(UnsupportedDrmException::class)
    fun getOfflineLicenseHelper(mediaDrmCallback: MediaDrmCallback): OfflineLicenseHelper {
        // Passes an empty map of optional key request parameters and a new event dispatcher with
        // no listeners.
        return OfflineLicenseHelper(C.WIDEVINE_UUID, ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID)), mediaDrmCallback, mapOf(), DrmSessionEventListener.EventDispatcher())
    }

    @Throws(DrmSession.DrmSessionException::class, IOException::class, InterruptedException::class)
    fun getLicenseId(context: Context, offlineLicenseHelper: OfflineLicenseHelper, dashManifestUrl: String): ByteArray? {
        var keySetId: ByteArray? = null

        val factory: DataSource.Factory = if (dashManifestUrl.startsWith("file")) {
            FileDataSourceFactory()
        }else {
            DefaultHttpDataSourceFactory(Util.getUserAgent(context, "VHX"), null)
        }

        val dataSource = factory.createDataSource()

        // Failures to load or parse the manifest propagate as IOException.
        val manifest = DashUtil.loadManifest(dataSource, Uri.parse(dashManifestUrl))

        // Only the first period is read; the result stays null when the manifest has no periods or
        // no format carries DRM init data.
        if (manifest.periodCount > 0) {
            val dataSourceFactory = factory.createDataSource()

            val format = DashUtil.loadFormatWithDrmInitData(dataSourceFactory, manifest.getPeriod(0))

            keySetId = format?.let { offlineLicenseHelper.downloadLicense(it) }
        }

        return keySetId
    }

}
