/*
 * Holds the set of validation issues that were found, and a result counts as valid only when that
 * set is empty.
 */
package com.selleren.ntplayer.core.sync

data class AccountSyncValidationResult(val issues: Set<AccountSyncValidationIssue>) {
    val isValid: Boolean get() = issues.isEmpty()
    override fun toString(): String = "AccountSyncValidationResult(issues=$issues)"
}
