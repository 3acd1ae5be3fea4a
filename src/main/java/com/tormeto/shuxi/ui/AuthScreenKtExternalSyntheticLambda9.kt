package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda9(
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val session: SessionViewModel,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // session follows the third state. Nothing but position matches the nine MutableState<*>
        // arguments to the body's parameters, so keep this order aligned.
        return `$r8$lambda$aistOSIvtNqHR1TQp3NxBrgVnk8`(scope, state1, state2, state3, session, state4, state5, state6, state7, state8, state9)
    }
}
