/*
 * Gives callers a default and an io dispatcher behind an interface; SDKDispatchers maps them to
 * Dispatchers.Default and Dispatchers.IO.
 */
package com.unity3d.services.core.domain

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface ISDKDispatchers {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}

class SDKDispatchers : ISDKDispatchers {
    override val default = Dispatchers.Default
    override val io = Dispatchers.IO
}
