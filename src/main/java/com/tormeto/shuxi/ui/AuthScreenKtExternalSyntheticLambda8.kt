package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda8(
    @JvmField val scope: CoroutineScope,
    @JvmField val session: SessionViewModel,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // The four MutableState<*> arguments are bound only by position, so swapping two still
        // compiles.
        return `$r8$lambda$WddTIfHEydupOW99gz9crNQ0DAA`(scope, session, state1, state2, state3, state4)
    }
}
