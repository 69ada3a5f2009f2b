/*
 * Undoes a lifecycle registration when a DisposableEffect leaves by removing the observer and then
 * cancelling any toss or countdown that is still pending.
 */
package com.branoza.coincall

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: CallSession
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        session.cancelPending()
    }
}
