package com.tormeto.shuxi.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by an AuthScreen lambda and forwards them to its body.
class AuthScreenKtExternalSyntheticLambda3(
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: MutableState<*>,
    @JvmField val session: SessionViewModel,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // Here session sits third, between state1 and state2. The nine MutableState<*> arguments
        // are bound by position alone, so keep this order mirroring the constructor.
        return `$r8$lambda$zRAVlap_Nh_8xlqLux9jxAgHHWg`(scope, state1, session, state2, state3, state4, state5, state6, state7, state8, state9)
    }
}
