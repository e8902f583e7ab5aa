/*
 * Names each reason an account sync payload can fail validation, covering version, profile, group,
 * language, timestamp and transport size checks.
 */
package com.selleren.ntplayer.core.sync

enum class AccountSyncValidationIssue {
    INVALID_VERSION,
    TOO_MANY_PROFILES,
    DUPLICATE_PROFILE_ID,
    INVALID_PROFILE,
    INVALID_ACTIVE_ID,
    TOO_MANY_FAVORITE_GROUPS,
    INVALID_FAVORITE_GROUP,
    TOO_MANY_WATCH_GROUPS,
    INVALID_WATCH_GROUP,
    INVALID_LANGUAGE,
    INVALID_CLIENT_TIMESTAMP,
    TRANSPORT_TOO_LARGE,
}
