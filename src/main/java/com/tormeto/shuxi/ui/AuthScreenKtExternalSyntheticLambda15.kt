package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda15(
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
    @JvmField val state10: MutableState<*>,
    @JvmField val state11: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Eleven arguments share MutableState<*>, so only position ties each one to the body's
        // parameter. Keep this order in step with the constructor.
        return `$r8$lambda$EeAPz4_AYKq1wx_W2DymC_bcpv4`(scope, state1, state2, state3, session, state4, state5, state6, state7, state8, state9, state10, state11)
    }
}
