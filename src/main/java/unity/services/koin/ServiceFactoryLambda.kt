/*
 * Builds one Koin definition per instance: each instance is bound to a fixed index, and when Koin
 * calls invoke it pulls that provider's inputs out of the scope by type and optional qualifier,
 * passes them to a KoinModule factory method and returns the result as Any. Several indexes come
 * in pairs for the same storage. One member of a pair builds a DataStore from the Context and the
 * io_dispatcher. The other fetches a qualified DataStore and hands it to a same-named overload.
 * Those fetches only succeed once a definition with the matching qualifier is registered in the
 * scope.
 */
package unity.services.koin

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.services.ads.token.InMemoryTokenStorage
import com.unity3d.services.core.device.VolumeChange
import com.unity3d.services.core.di.KoinModule
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.request.metrics.SDKMetricsSender
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Koin definition shared by many providers; [caseIndex] selects which [KoinModule] provider is invoked.
 */
class ServiceFactoryLambda(
    private val module: KoinModule,
    private val caseIndex: Int,
) : Function2<Scope, ParametersHolder, Any> {
    /**
     * The parameters holder is never read, so any parameters supplied at resolution time are
     * ignored and every input comes from the scope. Each scope.get throws inside Koin if no
     * definition matches the requested type and qualifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): Any {
        // The index is fixed at construction. Any value outside 0 through 28, negative ones
        // included, reaches the else branch and returns defaultNativeConfiguration, so a wrong
        // index yields that object instead of an error.
        when (caseIndex) {
            // Cases 0 and 1 take the same three inputs in the same order: the unqualified
            // dispatchers, the scope qualified sdk and the job qualified public_job.
            0 -> return module.transactionCoroutineScope(
                scope.get<ISDKDispatchers>(ISDKDispatchers::class, null, null),
                scope.get<CoroutineScope>(CoroutineScope::class, named("sdk"), null),
                scope.get<Job>(Job::class, named("public_job"), null)
            )

            1 -> return module.getTokenCoroutineScope(
                scope.get<ISDKDispatchers>(ISDKDispatchers::class, null, null),
                scope.get<CoroutineScope>(CoroutineScope::class, named("sdk"), null),
                scope.get<Job>(Job::class, named("public_job"), null)
            )

            2 -> return module.publicApiJob(
                scope.get<DiagnosticEventRepository>(DiagnosticEventRepository::class, null, null)
            )

            3 -> return module.idfiDataMigration(scope.get<Context>(Context::class, null, null))
            4 -> return module.auidDataMigration(scope.get<Context>(Context::class, null, null))
            5 -> return module.defaultByteStringMigration()
            // Cases 6, 7, 9, 12, 20, 22 and 24 pass only the unqualified Context and the
            // CoroutineDispatcher qualified io_dispatcher, with no migrations.
            6 -> return module.gatewayDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            7 -> return module.privacyDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            // This overload takes an already-built DataStore. The qualifier privacy.pb must match
            // a registered definition or resolution throws. Cases 11, 13, 15, 17, 19 and 23 follow
            // the same pattern with their own qualifiers.
            8 -> return module.privacyDataStore(scope.get(DataStore::class, named("privacy.pb"), null))
            9 -> return module.privacyFsmDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            // Cases 10, 21, 27 and 28 call the module with no arguments, so they resolve nothing
            // from the scope and cannot fail for lack of a definition.
            10 -> return module.androidContext()
            11 -> return module.privacyFsmDataStore(scope.get(DataStore::class, named("privacy_fsm.pb"), null))
            12 -> return module.nativeConfigurationDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            13 -> return module.nativeConfigurationDataStore(
                scope.get(
                    DataStore::class,
                    named("native_configuration.pb"),
                    null
                )
            )

            // Besides the Context and the io dispatcher, this builder resolves two DataMigration
            // definitions, qualified unityads-installinfo and default-migration, and passes them
            // in that order. Cases 16 and 18 take a single qualified migration each.
            14 -> return module.idfiDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                ),
                scope.get(DataMigration::class, named("unityads-installinfo"), null),
                scope.get(DataMigration::class, named("default-migration"), null)
            )

            15 -> return module.idfiDataStore(scope.get(DataStore::class, named("idfi.pb"), null))
            16 -> return module.auidDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                ),
                scope.get(DataMigration::class, named("supersonic_shared_preferen"), null)
            )

            17 -> return module.auidDataStore(scope.get(DataStore::class, named("auid.pb"), null))
            18 -> return module.glInfoDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                ),
                scope.get(DataMigration::class, named("glinfo"), null)
            )

            19 -> return module.glInfoDataStore(scope.get(DataStore::class, named("glinfo.pb"), null))
            20 -> return module.universalRequestDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            21 -> return module.mainDispatcher()
            22 -> return module.iapTransactionDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            23 -> return module.iapTransactionDataStore(
                scope.get(
                    DataStore::class,
                    named("iap_transaction.pb"),
                    null
                )
            )

            24 -> return module.webViewConfigurationDataStore(
                scope.get<Context>(Context::class, null, null),
                scope.get<CoroutineDispatcher>(
                    CoroutineDispatcher::class,
                    named("io_dispatcher"),
                    null
                )
            )

            // Both the InMemoryTokenStorage and the SDKMetricsSender are looked up without a
            // qualifier, so each must be registered unqualified for this case to resolve.
            25 -> return module.asyncTokenStorage(
                scope.get<InMemoryTokenStorage>(InMemoryTokenStorage::class, null, null),
                scope.get<SDKMetricsSender>(SDKMetricsSender::class, null, null)
            )

            26 -> return module.volumeChangeMonitor(
                scope.get<VolumeChange>(VolumeChange::class, null, null)
            )

            27 -> return module.publicJsonStorage()
            28 -> return module.privateJsonStorage()
            else -> return module.defaultNativeConfiguration()
        }
    }
}
