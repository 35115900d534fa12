package com.unity3d.services.core.request.metrics

import android.util.Log

/** Logs each metric, since this code names no metrics endpoint. */
class SDKMetricsSender {
    fun sendMetric(metric: String) = Log.i("SDKMetricsSender", metric)
}
