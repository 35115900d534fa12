/*
 * Registers the SDK's Koin singletons and holds the provider functions behind them. Most entries
 * pass an index and this module to ServiceFactoryLambda, cast to a typed definition; the rest are
 * ordinary Koin singles. The providers chain together: data stores sit in files under
 * filesDir/datastore, get migrations that fill an empty store from shared preferences or a random
 * UUID, and expose their bytes as flows. Coroutine scopes become children of the public API job,
 * and cancelling that job flushes pending diagnostics.
 */
package com.unity3d.services.core.di

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import com.google.protobuf.ByteString
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.services.ads.token.AsyncTokenStorage
import com.unity3d.services.ads.token.InMemoryTokenStorage
import com.unity3d.services.core.device.VolumeChange
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.domain.SDKDispatchers
import com.unity3d.services.core.request.metrics.SDKMetricsSender
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.plus
import org.json.JSONObject
import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import unity.services.koin.ServiceFactoryLambda
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/** The SDK's providers; [module] registers each [ServiceFactoryLambda] case. */
class KoinModule(private val context: Context) {
    /**
     * Every entry is a single, so each type and qualifier pair resolves to one instance per Koin
     * application.
     */
    val module: Module = module {
        case<CoroutineScope>(0, "transaction")
        case<CoroutineScope>(1, "get_token")
        case<Job>(2, "public_job")
        case<DataMigration<ByteString>>(3, "unityads-installinfo")
        case<DataMigration<ByteString>>(4, "supersonic_shared_preferen")
        case<DataMigration<ByteString>>(5, "default-migration")
        // Store qualifiers carry a .pb suffix, while the flow qualifiers below use the bare name;
        // for example, index 7 is the DataStore named privacy.pb and index 8 the Flow named
        // privacy.
        mapOf(
            6 to "gateway", 7 to "privacy", 9 to "privacy_fsm", 12 to "native_configuration", 14 to "idfi",
            16 to "auid", 18 to "glinfo", 20 to "universal_request", 22 to "iap_transaction", 24 to "webview_configuration",
        ).forEach { (index, name) -> case<DataStore<ByteString>>(index, "$name.pb") }
        mapOf(
            8 to "privacy", 11 to "privacy_fsm", 13 to "native_configuration", 15 to "idfi",
            17 to "auid", 19 to "glinfo", 23 to "iap_transaction",
        ).forEach { (index, name) -> case<Flow<ByteString>>(index, name) }
        // Unqualified, so a plain get<Context>() resolves here.
        case<Context>(10)
        case<CoroutineDispatcher>(21, "main_dispatcher")
        case<AsyncTokenStorage>(25)
        case<StateFlow<Int?>>(26, "volume")
        case<JSONObject>(27, "public")
        case<JSONObject>(28, "private")
        case<ByteString>(29, "default_native_configuration")
        single<ISDKDispatchers> { SDKDispatchers() }
        single(named("io_dispatcher")) { get<ISDKDispatchers>().io }
        // The supervisor job means one failing child does not cancel the scope's other children.
        single(named("sdk")) { CoroutineScope(SupervisorJob() + get<ISDKDispatchers>().default) }
        single { SDKMetricsSender() }
        single { DiagnosticEventRepository(get()) }
        single { InMemoryTokenStorage() }
        single { VolumeChange(get()) }
        // Shares the name glinfo with the index 19 flow, but Koin keys the two by different types.
        single(named("glinfo")) { preferenceMigration(get(), "glinfo", "glinfo") }
    }

    /**
     * Koin keys the single by T and the qualifier, so T has to agree with what the lambda builds
     * for that index, because the cast does not check it.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> Module.case(index: Int, qualifier: String? = null) =
        single(qualifier?.let { named(it) }, definition = ServiceFactoryLambda(this@KoinModule, index) as Definition<T>)

    /**
     * In a context sum the right-hand elements win, so the scope runs on the default dispatcher
     * with a new supervisor job whose parent is job, not the sdk scope's own job; cancelling job
     * therefore cancels this scope too.
     */
    fun transactionCoroutineScope(dispatchers: ISDKDispatchers, sdkScope: CoroutineScope, job: Job) =
        sdkScope + dispatchers.default + SupervisorJob(job)

    /**
     * Built the same way as the transaction scope, but runs on the io dispatcher.
     */
    fun getTokenCoroutineScope(dispatchers: ISDKDispatchers, sdkScope: CoroutineScope, job: Job) =
        sdkScope + dispatchers.io + SupervisorJob(job)

    /**
     * The handler runs when the job completes or is cancelled; with no children it completes at
     * once on cancel, so flush happens during that call.
     */
    fun publicApiJob(diagnosticEventRepository: DiagnosticEventRepository): Job =
        SupervisorJob().apply { invokeOnCompletion { diagnosticEventRepository.flush() } }

    fun idfiDataMigration(context: Context) = preferenceMigration(context, "unityads-installinfo", "idfi")

    fun auidDataMigration(context: Context) = preferenceMigration(context, "supersonic_shared_preferen", "auid")

    /**
     * Fills an empty store with a random UUID string, which is 36 characters and so 36 UTF-8
     * bytes.
     */
    fun defaultByteStringMigration() = migration(value = { UUID.randomUUID().toString() })

    fun gatewayDataStore(context: Context, dispatcher: CoroutineDispatcher) = store(context, dispatcher, "gateway.pb")

    fun privacyDataStore(context: Context, dispatcher: CoroutineDispatcher) = store(context, dispatcher, "privacy.pb")

    /**
     * Exposes the store's bytes as a flow, and the same pattern repeats for the other
     * single-argument overloads.
     */
    fun privacyDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun privacyFsmDataStore(context: Context, dispatcher: CoroutineDispatcher) = store(context, dispatcher, "privacy_fsm.pb")

    fun privacyFsmDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun nativeConfigurationDataStore(context: Context, dispatcher: CoroutineDispatcher) =
        store(context, dispatcher, "native_configuration.pb")

    fun nativeConfigurationDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    /**
     * DataStore runs migrations in list order, each seeing the data left by the one before it, so
     * a value copied from install info makes the default's shouldMigrate see non-empty data and
     * skip.
     */
    fun idfiDataStore(
        context: Context,
        dispatcher: CoroutineDispatcher,
        installInfo: DataMigration<ByteString>,
        default: DataMigration<ByteString>,
    ) = store(context, dispatcher, "idfi.pb", installInfo, default)

    fun idfiDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun auidDataStore(context: Context, dispatcher: CoroutineDispatcher, migration: DataMigration<ByteString>) =
        store(context, dispatcher, "auid.pb", migration)

    fun auidDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun glInfoDataStore(context: Context, dispatcher: CoroutineDispatcher, migration: DataMigration<ByteString>) =
        store(context, dispatcher, "glinfo.pb", migration)

    fun glInfoDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun universalRequestDataStore(context: Context, dispatcher: CoroutineDispatcher) =
        store(context, dispatcher, "universal_request.pb")

    fun iapTransactionDataStore(context: Context, dispatcher: CoroutineDispatcher) =
        store(context, dispatcher, "iap_transaction.pb")

    fun iapTransactionDataStore(dataStore: DataStore<ByteString>) = dataStore.data

    fun webViewConfigurationDataStore(context: Context, dispatcher: CoroutineDispatcher) =
        store(context, dispatcher, "webview_configuration.pb")

    fun androidContext() = context

    fun mainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    fun asyncTokenStorage(tokenStorage: InMemoryTokenStorage, metricsSender: SDKMetricsSender) =
        AsyncTokenStorage(tokenStorage, metricsSender)

    /**
     * Stays null until the first settings change, because the current volume is not read when the
     * flow is created.
     */
    fun volumeChangeMonitor(volumeChange: VolumeChange): StateFlow<Int?> =
        MutableStateFlow<Int?>(null).also { volume -> volumeChange.registerListener { volume.value = it } }

    /**
     * Returns a new object on each call, so the public and private singles never share entries.
     */
    fun publicJsonStorage() = JSONObject()

    fun privateJsonStorage() = JSONObject()

    fun defaultNativeConfiguration() = ByteStringSerializer.defaultValue

    /**
     * DataStore allows one active instance per file in a process, and registering these as singles
     * keeps it to one.
     */
    private fun store(context: Context, dispatcher: CoroutineDispatcher, name: String, vararg migrations: DataMigration<ByteString>) =
        DataStoreFactory.create(ByteStringSerializer, null, migrations.toList(), CoroutineScope(dispatcher + SupervisorJob())) {
            File(context.filesDir, "datastore/$name")
        }

    /** Moves the string under [key] of the preferences [name] into an empty store, then removes the key. */
    private fun preferenceMigration(context: Context, name: String, key: String) =
        context.getSharedPreferences(name, Context.MODE_PRIVATE).let { preferences ->
            migration({ preferences.contains(key) }, { preferences.getString(key, null)!! }) {
                // DataStore calls cleanUp after it has written the migrated data, so the key is
                // removed only once that data is stored; apply writes the removal asynchronously.
                preferences.edit().remove(key).apply()
            }
        }

    /**
     * A migration runs only while the store is empty and ready() holds, so existing data is never
     * overwritten.
     */
    private fun migration(ready: () -> Boolean = { true }, value: () -> String, done: () -> Unit = {}) =
        object : DataMigration<ByteString> {
            override suspend fun shouldMigrate(currentData: ByteString) = currentData.isEmpty && ready()

            override suspend fun migrate(currentData: ByteString) = ByteString.copyFromUtf8(value())

            override suspend fun cleanUp() = done()
        }

    /**
     * When no file exists the store holds EMPTY, which migrations treat the same as a file that
     * has never been written.
     */
    private object ByteStringSerializer : Serializer<ByteString> {
        override val defaultValue: ByteString = ByteString.EMPTY

        /**
         * Reads the whole stream, so an empty file also yields EMPTY.
         */
        override suspend fun readFrom(input: InputStream) = ByteString.readFrom(input)

        override suspend fun writeTo(t: ByteString, output: OutputStream) = t.writeTo(output)
    }
}
