package com.selleren.ntplayer.ui

/**
 * The view model checks the fields, so the form passes them as typed.
 */
internal class AddM3uAction(
    private val viewModel: NtPlayerViewModel,
) : (String, String, Boolean) -> Unit {
    /**
     * Argument order matches AddSourceForm.onM3u: name, URL, then the cleartext flag.
     */
    override fun invoke(name: String, url: String, allowInsecureHttp: Boolean) {
        viewModel.addM3u(name, url, allowInsecureHttp)
    }
}
