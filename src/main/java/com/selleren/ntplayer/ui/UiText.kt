/*
 * Maps core failures, playback message keys and supported languages to Android string resources.
 * Failures become a UiText wrapper holding a resource id, which is turned into text only inside
 * composition via resolve, while the other two mappings return raw resource ids. Each when has no
 * else branch, so adding a case makes compilation fail until a string is mapped here.
 */
package com.selleren.ntplayer.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selleren.ntplayer.R
import com.selleren.ntplayer.core.localization.SupportedLanguage
import com.selleren.ntplayer.core.model.NtPlayerFailure
import com.selleren.ntplayer.core.network.PlaybackMessageKey

/**
 * Holds only a resource id, so UI state can carry messages without a Context; the text is looked
 * up at display time.
 */
@JvmInline
value class UiText(
    @StringRes val value: Int,
)

/**
 * Must run inside a composable, because stringResource reads resources from the current
 * composition.
 */
@Composable
fun UiText.resolve(): String = stringResource(value)

fun NtPlayerFailure.uiText(): UiText = UiText(
    when (this) {
        NtPlayerFailure.InvalidAddress -> R.string.error_invalid_address
        NtPlayerFailure.AccessRejected -> R.string.error_access_rejected
        NtPlayerFailure.NetworkUnavailable -> R.string.error_network_unavailable
        NtPlayerFailure.UnsupportedMedia -> R.string.error_unsupported_media
        NtPlayerFailure.MalformedResponse -> R.string.error_malformed_response
        NtPlayerFailure.ResponseTooLarge -> R.string.error_response_too_large
        NtPlayerFailure.InsecureTransportConsentRequired -> R.string.error_insecure_transport
        NtPlayerFailure.Unknown -> R.string.error_unknown
    },
)

@StringRes
fun PlaybackMessageKey.resourceId(): Int = when (this) {
    PlaybackMessageKey.BEHIND_LIVE_WINDOW -> R.string.playback_error_behind_live_window
    PlaybackMessageKey.ACCESS_REJECTED -> R.string.playback_error_access_rejected
    PlaybackMessageKey.SERVER_RESPONSE -> R.string.playback_error_server_response
    PlaybackMessageKey.NETWORK -> R.string.playback_error_network
    PlaybackMessageKey.DECODING -> R.string.playback_error_decoding
    PlaybackMessageKey.UNKNOWN -> R.string.playback_error_unknown
}

@StringRes
fun SupportedLanguage.labelResourceId(): Int = when (this) {
    SupportedLanguage.SPANISH -> R.string.language_spanish
    SupportedLanguage.ENGLISH -> R.string.language_english
    SupportedLanguage.FRENCH -> R.string.language_french
    SupportedLanguage.GERMAN -> R.string.language_german
    SupportedLanguage.ITALIAN -> R.string.language_italian
    SupportedLanguage.PORTUGUESE -> R.string.language_portuguese
}
