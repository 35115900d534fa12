/*
 * Builds a Koin application from KoinModule on a Robolectric application and checks the resolved
 * entries end to end. The tests cover qualifiers, the public job's cancel path, token lookup, data
 * store files and flows, preference and UUID migrations, and volume tracking.
 */
package com.unity3d.services.core.di

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.datastore.core.DataStore
import com.google.protobuf.ByteString
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.services.ads.token.AsyncTokenStorage
import com.unity3d.services.ads.token.InMemoryTokenStorage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unity.services.koin.ServiceFactoryLambda

@RunWith(RobolectricTestRunner::class)
class KoinModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh Koin application and
     * fresh singles.
     */
    private val koin = koinApplication { modules(KoinModule(context).module) }.koin

    /**
     * Takes the first emission of the byte flow with the given qualifier, which also runs any
     * pending migrations for that store.
     */
    private fun read(name: String) = runBlocking { koin.get<Flow<ByteString>>(named(name)).first() }

    @Test
    fun contextDispatcherJsonAndDefault() {
        assertEquals(context, koin.get<Context>())
        assertEquals(Dispatchers.Main, koin.get<CoroutineDispatcher>(named("main_dispatcher")))
        koin.get<JSONObject>(named("public")).put("key", 1)
        // The two JSON singles are separate objects, so a key put in the public one is absent from
        // the private one.
        assertFalse(koin.get<JSONObject>(named("private")).has("key"))
        // Calls the factory directly with index -1 and a fresh scope, and expects the same empty
        // value that defaultNativeConfiguration returns.
        val default = ServiceFactoryLambda(KoinModule(context), -1)(koin.createScope<Any>(), parametersOf())
        assertEquals(ByteString.EMPTY, default)
    }

    @Test
    fun cancelledPublicJobFlushesDiagnostics() {
        // Resolved before the cancel, so the assertion below shows that cancelling public_job also
        // ends a transaction scope that already exists.
        val transaction = koin.get<CoroutineScope>(named("transaction"))
        koin.get<DiagnosticEventRepository>().addDiagnosticEvent("event")
        koin.get<Job>(named("public_job")).cancel()
        // single() requires exactly one log line under the tag, so the flush sent only the one
        // added event.
        assertEquals("event", ShadowLog.getLogsForTag("SDKMetricsSender").single().msg)
        assertFalse(transaction.isActive)
    }

    @Test
    fun getTokenReturnsStoredToken() = runBlocking {
        // The token is set first, so getToken returns without suspending.
        koin.get<InMemoryTokenStorage>().token.value = "token"
        assertEquals("token", koin.get<AsyncTokenStorage>().getToken())
    }

    @Test
    fun privacyStoreFeedsItsFlow() {
        val bytes = ByteString.copyFromUtf8("privacy")
        runBlocking { koin.get<DataStore<ByteString>>(named("privacy.pb")).updateData { bytes } }
        assertEquals(bytes, read("privacy"))
        // Only the store that was written has a file, so resolving the module creates no files for
        // the other stores.
        assertEquals(listOf("privacy.pb"), context.filesDir.resolve("datastore").list()!!.toList())
    }

    @Test
    fun migrationsFillAuidAndIdfi() {
        val preferences = context.getSharedPreferences("supersonic_shared_preferen", Context.MODE_PRIVATE)
        // commit writes synchronously, so the key exists before the first read triggers the auid
        // migration.
        preferences.edit().putString("auid", "auid").commit()
        assertEquals("auid", read("auid").toStringUtf8())
        // The migration's cleanUp has removed the key from the preferences.
        assertFalse(preferences.contains("auid"))
        // No idfi key is stored, so the default migration fills the store with a 36-byte UUID
        // string.
        assertEquals(36, read("idfi").size())
    }

    @Test
    fun volumeFollowsMusicStream() {
        // Resolved before the change, so the content observer is registered when the notification
        // arrives.
        val volume = koin.get<StateFlow<Int?>>(named("volume"))
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // Under Robolectric the observer is notified within this call, so the new volume is
        // already visible on the next line.
        context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        assertEquals(7, volume.value)
    }
}
