/*
 * Lists every failure kind as a data object; since the interface is sealed, a when over
 * NtPlayerFailure can cover all cases without an else branch.
 */
package com.selleren.ntplayer.core.model

sealed interface NtPlayerFailure {
    data object InvalidAddress : NtPlayerFailure

    data object UnsupportedMedia : NtPlayerFailure

    data object AccessRejected : NtPlayerFailure

    data object InsecureTransportConsentRequired : NtPlayerFailure

    data object NetworkUnavailable : NtPlayerFailure

    data object MalformedResponse : NtPlayerFailure

    data object ResponseTooLarge : NtPlayerFailure

    data object Unknown : NtPlayerFailure
}
