/*
 * Adapts the view model's addXtream to the six-argument function type that the add-source screen
 * takes, passing each argument through unchanged.
 */
package com.selleren.ntplayer.ui

/**
 * Arguments keep addXtream's order, insecure-HTTP consent before the legacy flag.
 */
internal class AddXtreamAction(
    private val viewModel: NtPlayerViewModel,
) : (String, String, String, String, Boolean, Boolean) -> Unit {
    override fun invoke(
        name: String,
        server: String,
        username: String,
        password: String,
        allowInsecureHttp: Boolean,
        useLegacyGet: Boolean,
    ) {
        viewModel.addXtream(name, server, username, password, allowInsecureHttp, useLegacyGet)
    }
}
