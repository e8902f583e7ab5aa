@file:JvmName("NetworkStackKt")

package com.selleren.ntplayer.core.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

fun OkHttpClient.forLongLivedPlayback(): OkHttpClient = newBuilder()
    .callTimeout(0, TimeUnit.MILLISECONDS)
    .retryOnConnectionFailure(true)
    .build()

fun OkHttpClient.forSingleAttemptAuthentication(): OkHttpClient = newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .build()
