package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda2(
    @JvmField val scope: CoroutineScope,
    @JvmField val session: SessionViewModel,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
    @JvmField val state10: MutableState<*>,
    @JvmField val state11: MutableState<*>,
    @JvmField val state12: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Here session comes second, not after the third state. The twelve MutableState<*>
        // arguments are matched by position alone, so reordering compiles but feeds the body the
        // wrong state.
        return `$r8$lambda$2I_rjdeBA9VU1tod_43pX906sXg`(scope, session, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12)
    }
}
