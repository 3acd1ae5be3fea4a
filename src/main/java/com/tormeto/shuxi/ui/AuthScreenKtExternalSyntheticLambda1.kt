package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda1(
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val session: SessionViewModel,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val intState: MutableIntState,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
) : () -> Any? {

    /**
     * Returns whatever the body returns, unchanged.
     */
    override fun invoke(): Any? {
        // Arguments follow constructor order. Nine share MutableState<*>, so swapping two still
        // compiles but hands the body the wrong state.
        return `$r8$lambda$704gPcb84zHJaPHwJHPD85fnje4`(scope, state1, state2, state3, session, state4, state5, state6, intState, state7, state8, state9)
    }
}
