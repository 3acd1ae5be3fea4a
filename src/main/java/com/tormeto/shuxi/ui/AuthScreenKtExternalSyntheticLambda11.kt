package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda11(
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val session: SessionViewModel,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Keep this order matched to the body's parameters. The seven MutableState<*> fields look
        // alike to the type checker, so a swap compiles silently.
        return `$r8$lambda$XZ8hVkRabpnIAbM9Ijn4d8npNXQ`(scope, state1, state2, state3, state4, session, state5, state6, state7)
    }
}
