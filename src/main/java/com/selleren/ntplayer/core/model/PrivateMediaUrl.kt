package com.selleren.ntplayer.core.model

/**
 * Identifies a playable private media address without exposing it through toString.
 * Only module-internal code may reveal it through the internal reveal functions.
 */
class PrivateMediaUrl(
    private val value: String,
    fallbackValues: List<String> = emptyList(),
) {
    // Fallback candidates stay inside this opaque wrapper: distinct values other than the
    // primary one, at most MAX_FALLBACKS of them.
    private val fallbacks: List<String> =
        fallbackValues
            .asSequence()
            .filterNot { it == value }
            .distinct()
            .take(MAX_FALLBACKS)
            .toList()

    /** Network use only. Never show the returned value in UI or logs. */
    internal fun revealForNetworkOnly(): String = value

    /**
     * The primary comes first, then at most two fallbacks, e.g. primary A with fallbacks [A, B, B,
     * C, D] gives [A, B, C].
     */
    internal fun revealCandidatesForNetworkOnly(): List<String> = listOf(value) + fallbacks

    /**
     * Only the primary is checked; fallbacks are not.
     */
    internal fun usesCleartextHttp(): Boolean = value.startsWith("http://", ignoreCase = true)

    /**
     * Ignores fallbacks, unlike equals, which compares both.
     */
    internal fun hasSamePrimaryResourceAs(other: PrivateMediaUrl): Boolean = value == other.value

    override fun toString(): String = "<redacted-media-url>"

    override fun equals(other: Any?): Boolean =
        other is PrivateMediaUrl && value == other.value && fallbacks == other.fallbacks

    /**
     * Matches equals: the primary and the fallback list both feed the hash.
     */
    override fun hashCode(): Int = 31 * value.hashCode() + fallbacks.hashCode()

    private companion object {
        const val MAX_FALLBACKS: Int = 2
    }
}
