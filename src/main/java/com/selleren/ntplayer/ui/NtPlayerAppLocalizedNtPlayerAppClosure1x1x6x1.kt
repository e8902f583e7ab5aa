package com.selleren.ntplayer.ui

/**
 * The view model checks the fields, so the form passes them as typed.
 */
internal class NtPlayerAppLocalizedNtPlayerAppClosure1x1x6x1(
    private val viewModel: NtPlayerViewModel,
) : (String, String, Boolean) -> Unit {
    override fun invoke(name: String, url: String, allowInsecureHttp: Boolean) {
        viewModel.addM3u(name, url, allowInsecureHttp)
    }
}
