/*
 * Three mutually exclusive gate states; only Ready carries a SessionSnapshot.
 */
package com.tormeto.shuxi.ui

import com.tormeto.shuxi.model.SessionSnapshot

sealed interface Gate {
    data object Loading : Gate
    data object SignedOut : Gate
    data class Ready(val session: SessionSnapshot) : Gate
}
