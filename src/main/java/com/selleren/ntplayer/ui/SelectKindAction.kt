package com.selleren.ntplayer.ui

import com.selleren.ntplayer.core.model.ContentKind

/**
 * The library's categories are its content kinds, so a tab selects a kind.
 */
internal class SelectKindAction(
    private val viewModel: NtPlayerViewModel,
) : (ContentKind) -> Unit {
    override fun invoke(kind: ContentKind) {
        viewModel.selectKind(kind)
    }
}
