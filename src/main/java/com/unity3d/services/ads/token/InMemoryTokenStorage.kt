/*
 * Holds one nullable token in a state flow; AsyncTokenStorage suspends until that value is
 * non-null, returns it, and sends a token_ready metric on every call.
 */
package com.unity3d.services.ads.token

import com.unity3d.services.core.request.metrics.SDKMetricsSender
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class InMemoryTokenStorage {
    /**
     * Starts as null, so getToken waits until some caller assigns a value.
     */
    val token = MutableStateFlow<String?>(null)
}

class AsyncTokenStorage(private val tokenStorage: InMemoryTokenStorage, private val metricsSender: SDKMetricsSender) {
    /** Waits until the storage holds a token, then returns it. */
    suspend fun getToken() = tokenStorage.token.filterNotNull().first().also { metricsSender.sendMetric("token_ready") }
}
