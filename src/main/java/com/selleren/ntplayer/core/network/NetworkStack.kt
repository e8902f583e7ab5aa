/*
 * Builds two API clients sharing one cookie store and one compatibility interceptor, which differ
 * in cleartext consent and in following scheme-changing redirects, then derives a playback client
 * from each. Callers choose by allowInsecureHttp: clientFor returns an API client, and
 * mediaDataSourceFactory wraps the matching playback client in a Media3 data source.
 */
package com.selleren.ntplayer.core.network

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

class NetworkStack(context: Context) {
    private val cookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }
    private val appContext = context.applicationContext
    private val compatibilityInterceptor = ProviderCompatibilityInterceptor()
    /**
     * Property initializers run in declaration order, so cookieManager and
     * compatibilityInterceptor must stay above these calls or buildApiClient would read them
     * unset.
     */
    private val secureApiClient = buildApiClient(allowCrossProtocolRedirects = false)
    private val cleartextConsentApiClient = buildApiClient(allowCrossProtocolRedirects = true)
    /**
     * newBuilder keeps the API client's cookie jar and interceptors, so playback passes the same
     * cleartext gate.
     */
    private val secureMediaClient = secureApiClient.forLongLivedPlayback()
    private val cleartextConsentMediaClient = cleartextConsentApiClient.forLongLivedPlayback()

    /**
     * Redirects intentionally inherit the request's allowCleartext consent. This
     * permits an opted-in HTTPS->HTTP edge, while unconsented HTTP is blocked
     * before it reaches the platform connection dispatcher.
     */
    fun clientFor(allowInsecureHttp: Boolean): OkHttpClient {
        return if (allowInsecureHttp) cleartextConsentApiClient else secureApiClient
    }

    fun mediaDataSourceFactory(allowInsecureHttp: Boolean): DataSource.Factory {
        return DefaultDataSource.Factory(
            appContext,
            OkHttpDataSource.Factory(mediaClientFor(allowInsecureHttp))
                .setUserAgent(NetworkPolicy.USER_AGENTS.first())
                .setDefaultRequestProperties(NetworkPolicy.MEDIA_HEADERS),
        )
    }

    private fun mediaClientFor(allowInsecureHttp: Boolean): OkHttpClient {
        return if (allowInsecureHttp) cleartextConsentMediaClient else secureMediaClient
    }

    /**
     * Redirects are followed, but with allowCrossProtocolRedirects false a hop that changes scheme
     * stops there; the gate runs before the compatibility interceptor, and failed connections are
     * not replayed.
     */
    private fun buildApiClient(allowCrossProtocolRedirects: Boolean): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            // Prevent OkHttp's built-in HTTPS-only redirect rule from severing an
            // explicit cleartext opt-in. The gate below governs every request.
            .followSslRedirects(allowCrossProtocolRedirects)
            .cookieJar(JavaNetCookieJar(cookieManager))
            .addInterceptor(CleartextGateInterceptor(allowCrossProtocolRedirects))
            .addInterceptor(compatibilityInterceptor)
            .retryOnConnectionFailure(false)
            .build()
    }
}

/**
 * A zero call timeout lifts the 60-second overall limit so long streams are not cut off, while
 * connect and read timeouts still apply.
 */
fun OkHttpClient.forLongLivedPlayback(): OkHttpClient = newBuilder()
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(true)
    .build()

/**
 * One request per call: any redirect response is handed back to the caller and nothing is retried.
 */
fun OkHttpClient.forSingleAttemptAuthentication(): OkHttpClient = newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .build()
