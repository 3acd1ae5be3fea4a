package com.tormeto.shuxi.data

import com.tormeto.shuxi.model.QuotaInfo
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Session-scoped events: a new quota and "the stored session just died".
 * Each flow has room for one extra buffered value and no replay.
 */
class SessionEvents {
    val loggedOut = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val quotaChanged = MutableSharedFlow<QuotaInfo>(extraBufferCapacity = 1)
}
