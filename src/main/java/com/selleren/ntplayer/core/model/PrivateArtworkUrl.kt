package com.selleren.ntplayer.core.model

/**
 * Identifies a private poster image without exposing its URL through the model.
 * The value is hidden from toString; module-internal artwork loaders may reveal it
 * only to load bitmap data.
 */
class PrivateArtworkUrl(
    private val canonicalValue: String,
) {
    /** Artwork loading only. */
    internal fun revealForArtworkLoadingOnly(): String = canonicalValue

    /**
     * The URL never appears in string output.
     */
    override fun toString(): String = "<redacted-artwork-url>"

    /**
     * Equality and hashing use the hidden value, so equal URLs dedupe in sets and map keys.
     */
    override fun equals(other: Any?): Boolean =
        other is PrivateArtworkUrl && canonicalValue == other.canonicalValue

    override fun hashCode(): Int = canonicalValue.hashCode()
}
