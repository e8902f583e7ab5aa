/*
 * Wraps a ComponentActivity as a function that, on each call, returns that activity's default
 * ViewModel factory.
 */
package com.selleren.ntplayer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
