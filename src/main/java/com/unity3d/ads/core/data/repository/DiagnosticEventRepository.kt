/*
 * Keeps diagnostic event strings in memory until flush, which passes each one to the metrics
 * sender in the order it was added and then empties the list.
 */
package com.unity3d.ads.core.data.repository

import com.unity3d.services.core.request.metrics.SDKMetricsSender

class DiagnosticEventRepository(private val metricsSender: SDKMetricsSender) {
    private val events = mutableListOf<String>()

    fun addDiagnosticEvent(event: String) = events.add(event)

    fun flush() {
        events.forEach(metricsSender::sendMetric)
        events.clear()
    }
}
