/*
 * Builds the SDK's workflow engine: the constructor registers a fixed set of built-in actions
 * under string names, and launch() later loads the schema through SchemaSdk, decodes its workflow
 * definitions, registers them and swaps in the interface map. The public event and schema methods
 * first resolve a fixed interface key such as register_event to a workflow name through
 * sdkInterface, then look that name up in the registry. sdkInterface stays empty until
 * registerWorkflows succeeds, so those methods throw IllegalStateException before launch has
 * finished or after a failed schema update. deleteAndRecreateDbs replaces schemaSDK but leaves the
 * registry and interface map as they were.
 */
package io.branch.nativecompute.api

import io.branch.nativecompute.database.SchemaUpdateRequest
import io.branch.nativecompute.json.JsonSerDe
import io.branch.nativecompute.json.KotlinxJson
import io.branch.nativecompute.json.decodeFromString
import io.branch.nativecompute.network.HttpClientProxy
import io.branch.nativecompute.network.KtorHttpClient
import io.branch.nativecompute.platform.platformDispatcher
import io.branch.nativecompute.platform.platformWhiteList
import io.branch.nativecompute.service.SchemaUpdateService
import io.branch.nativecompute.workflow.DatabaseExecuteAction
import io.branch.nativecompute.workflow.DatabaseExecuteQueryAction
import io.branch.nativecompute.workflow.GenerateIdentifierAction
import io.branch.nativecompute.workflow.GetDateStringAction
import io.branch.nativecompute.workflow.GetTimeStampAction
import io.branch.nativecompute.workflow.JsonDecodeAction
import io.branch.nativecompute.workflow.JsonEncodeAction
import io.branch.nativecompute.workflow.NetworkAction
import io.branch.sqlite.DatabaseDriver
import io.branch.sqlite.use
import io.branch.workfloworchestration.builtins.CoalesceAction
import io.branch.workfloworchestration.builtins.DelayAction
import io.branch.workfloworchestration.builtins.EchoAction
import io.branch.workfloworchestration.builtins.LogAction
import io.branch.workfloworchestration.builtins.LoopAction
import io.branch.workfloworchestration.builtins.MapGetAction
import io.branch.workfloworchestration.builtins.StringReplaceAction
import io.branch.workfloworchestration.builtins.StringToLongAction
import io.branch.workfloworchestration.core.ActionWorkflow
import io.branch.workfloworchestration.core.ImmutablePreludeRegistry
import io.branch.workfloworchestration.core.MutableWorkflowRegistry
import io.branch.workfloworchestration.core.Parser
import io.branch.workfloworchestration.core.PreludeRegistry
import io.branch.workfloworchestration.core.WorkflowContext
import io.branch.workfloworchestration.core.WorkflowFactory
import io.branch.workfloworchestration.core.WorkflowLogger
import io.branch.workfloworchestration.core.WorkflowRegistryImpl
import io.branch.workfloworchestration.core.WorkflowResult
import io.branch.workfloworchestration.core.error
import io.branch.workfloworchestration.core.workflowScope
import io.branch.workfloworchestration.dto.WorkflowDefinition
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * The main class for the NativeCompute SDK.
 * This is the main entry point for the SDK and is used to interact with it.
 *
 * @property registry The registry to use for storing and retrieving workflows.
 * @property driver The driver to use for database operations.
 * @property json The JSON serializer/deserializer to use.
 * @property logger The logger to use for logging.
 * @param preludeRegistry The prelude registry used when creating workflows.
 * @param parser The parser to use for parsing workflows.
 * @param domainWhiteList The list of domains to whitelist for network requests.
 * @property httpClient The HTTP client to use for network requests.
 * @property mode The mode that selects the schema service endpoint.
 * @property branchKey The key passed to the schema SDK.
 */
@ExperimentalSerializationApi
class NativeCompute(
    private val registry: MutableWorkflowRegistry = WorkflowRegistryImpl(),
    private val driver: DatabaseDriver,
    private val json: JsonSerDe = KotlinxJson(),
    private val logger: WorkflowLogger,
    preludeRegistry: PreludeRegistry = ImmutablePreludeRegistry(),
    parser: Parser,
    domainWhiteList: Set<String>,
    private val httpClient: HttpClientProxy = KtorHttpClient(),
    private val mode: Mode = Mode.PRODUCTION,
    private val branchKey: String,
) {
    /**
     * A var so that deleteAndRecreateDbs can swap in a fresh SchemaSdk after deleting the
     * databases; it is built while the object is constructed, using the mode and httpClient
     * constructor properties.
     */
    private var schemaSDK: SchemaSdk = SchemaSdk(driver, getSchemaUpdateService(), json, branchKey)

    /**
     * Map containing interface which maps to a workflow
     */
    private var sdkInterface: Map<String, String> = emptyMap()

    // Add platformWhiteList to the whitelist provided by Client.
    private val finalDomainList = domainWhiteList.union(platformWhiteList)

    /**
     * Caches the debug hash after the first lookup that yields a non-null value; while it stays
     * null, every getDebugHash call runs the workflow again.
     */
    private var sdkDebugHash: String? = null

    /**
     * Property initializers and init blocks run in textual order, so finalDomainList already holds
     * the union here, and workflowFactory below is built only after these built-in names are in
     * the registry.
     */
    init {
        registry.register("LogAction", ActionWorkflow(LogAction(logger)))
        registry.register("EchoAction", ActionWorkflow(EchoAction()))
        registry.register("CoalesceAction", ActionWorkflow(CoalesceAction()))
        registry.register("MapGetAction", ActionWorkflow(MapGetAction()))
        registry.register("StringToLongAction", ActionWorkflow(StringToLongAction()))
        // The database actions share the same driver that SchemaSdk and deleteAndRecreateDbs use,
        // so they see the same named databases.
        registry.register("DatabaseExecuteAction", ActionWorkflow(DatabaseExecuteAction(driver)))
        registry.register(
            "DatabaseExecuteQueryAction",
            ActionWorkflow(DatabaseExecuteQueryAction(driver)),
        )
        registry.register("GetDateStringAction", ActionWorkflow(GetDateStringAction()))
        registry.register("GetTimeStampAction", ActionWorkflow(GetTimeStampAction()))
        // NetworkAction receives the client whitelist merged with platformWhiteList, not
        // domainWhiteList alone.
        registry.register("NetworkAction", ActionWorkflow(NetworkAction(httpClient, finalDomainList)))
        registry.register("JsonEncodeAction", ActionWorkflow(JsonEncodeAction()))
        registry.register("JsonDecodeAction", ActionWorkflow(JsonDecodeAction()))
        registry.register("StringReplaceAction", ActionWorkflow(StringReplaceAction()))
        registry.register("LoopAction", ActionWorkflow(LoopAction()))
        registry.register("DelayAction", ActionWorkflow(DelayAction()))
        registry.register("GenerateIdentifierAction", ActionWorkflow(GenerateIdentifierAction()))
    }

    /**
     * Built from the same registry the init block filled, so definitions registered later sit
     * beside the built-in actions.
     */
    private val workflowFactory = WorkflowFactory(registry, preludeRegistry, parser, logger)

    /**
     * Registers the event with the system.
     *
     * @param event The event to register.
     */
    suspend fun registerEvent(event: Map<String, Any>): WorkflowResult =
        if (event.isEmpty()) throw IllegalArgumentException("Event data empty.") else {
            // Resolves the fixed key to a workflow name; with an empty sdkInterface (launch not
            // done, or schema update failed) this throws before the registry is consulted.
            val workflowName =
                sdkInterface["register_event"] ?: throw IllegalStateException(
                    "No sdk interface with name register_event exists.",
                )
            // A mapping can name a workflow that is not registered; both cases end in the same
            // IllegalStateException message.
            if (registry.has(workflowName)) {
                // Returns the WorkflowResult as is; nothing here awaits it, so the caller decides
                // when to wait.
                registry.getOrThrow(workflowName).execute(WorkflowContext.of(event))
            } else {
                throw IllegalStateException("No sdk interface with name register_event exists.")
            }
        }

    /**
     * Marks the event as completed.
     *
     * @param event The event to mark as completed.
     */
    suspend fun markEventAsCompleted(event: Map<String, Any>): WorkflowResult {
        // The empty check comes first, so an empty event throws IllegalArgumentException even when
        // no mapping exists yet.
        return if (event.isEmpty()) throw IllegalArgumentException("Event data empty.") else {
            val workflowName =
                sdkInterface["mark_event_as_completed"] ?: throw IllegalStateException(
                    "No sdk interface with name mark_event_as_completed exists.",
                )
            if (registry.has(workflowName)) {
                registry.getOrThrow(workflowName).execute(WorkflowContext.of(event))
            } else {
                throw IllegalStateException("No sdk interface with name mark_event_as_completed exists.")
            }
        }
    }

    /**
     * Called only from launch, after updateSchema; if that update failed, the missing mapping
     * throws here, which ends the launched job before getDebugHash runs.
     */
    private suspend fun processConfigUrls(): WorkflowResult {
        val workflowName =
            sdkInterface["process_config_urls"] ?: throw IllegalStateException(
                "No sdk interface with name process_config_urls exists.",
            )
        return if (registry.has(workflowName)) {
            registry.getOrThrow(workflowName).execute(WorkflowContext.of(emptyMap()))
        } else {
            throw IllegalStateException("No sdk interface with name process_config_urls exists.")
        }
    }

    /**
     * Gets the schema state for the device.
     */
    suspend fun getDeviceSchemaState(): WorkflowResult {
        // The schema-state workflow takes no inputs, so an empty context is passed.
        val inputs = emptyMap<String, Any>()
        val workflowName =
            sdkInterface["get_device_schema_state"] ?: throw IllegalStateException(
                "No sdk interface with name get_device_schema_state exists.",
            )
        return if (registry.has(workflowName)) {
            registry.getOrThrow(workflowName).execute(WorkflowContext.of(inputs))
        } else {
            throw IllegalStateException("No sdk interface with name get_device_schema_state exists.")
        }
    }

    /**
     * Asynchronously updates the schema, processes the config URLs and fetches the debug hash.
     */
    fun launch(
        callback: ((Throwable?) -> Unit)? = null,
    ) {
        // Returns at once; the three steps run one after another inside a single coroutine on
        // platformDispatcher.
        val job =
            workflowScope.launch(platformDispatcher) {
                // updateSchema catches and logs its own exceptions, so the job goes on to
                // processConfigUrls even when loading failed.
                updateSchema()
                processConfigUrls()
                getDebugHash()
            }

        if (callback != null) {
            // The callback gets null on normal completion and the causing Throwable otherwise,
            // e.g. an IllegalStateException thrown by processConfigUrls for a missing mapping.
            job.invokeOnCompletion(callback)
        }
    }

    suspend fun getDebugHash(): String? {
        // A cached hash is returned without consulting sdkInterface, so later calls work even if
        // the mapping disappears.
        if (sdkDebugHash != null) return sdkDebugHash

        val inputs = emptyMap<String, Any>()
        val workflowName =
            sdkInterface["get_sdk_debug_hash"] ?: throw IllegalStateException(
                "No sdk interface with name get_sdk_debug_hash exists.",
            )
        return if (registry.has(workflowName)) {
            // Unlike the other interface calls, this one awaits the result, because the hash must
            // be read out of it.
            val res = registry.getOrThrow(workflowName).execute(WorkflowContext.of(inputs)).await()
            if (res is Map<*, *>) {
                // Only a Map result updates the cache; a missing sdk_debug_hash key sets it to
                // null, so the method returns null and the next call runs the workflow again.
                sdkDebugHash = res["sdk_debug_hash"] as String?
            }

            sdkDebugHash
        } else {
            throw IllegalStateException("No sdk interface with name get_sdk_debug_hash exists.")
        }
    }

    /**
     * Invoke a workflow with the specified name
     */
    suspend fun invokeWorkflow(
        workflowName: String,
        inputs: Map<String, Any>,
    ): WorkflowResult {
        // Skips sdkInterface entirely, so any registered name, including a built-in action such as
        // EchoAction, can be run here even before launch.
        return if (registry.has(workflowName)) {
            registry.getOrThrow(workflowName).execute(WorkflowContext.of(inputs))
        } else {
            throw IllegalStateException("No workflow with name $workflowName exists.")
        }
    }

    /**
     * Update the schema
     */
    private suspend fun updateSchema() {
        // Local schema first, then remote, then registration, all in one try block; a failure at
        // any step skips the remaining steps, and sdkInterface keeps its previous value.
        try {
            schemaSDK.updateSchemaLocal()
            schemaSDK.updateSchemaRemote()
            registerWorkflows()
        } catch (e: Exception) {
            // Exceptions stop here and are only logged; callers of launch learn of a failure only
            // indirectly, when a later step finds no mapping.
            logger.error { "Failed to update schema and workflows. Exception: $e" }
        }
    }

    /**
     * Retrieve the current schemaSDK in the form a schemaUpdateRequest
     */
    suspend fun getCurrentSchema(): SchemaUpdateRequest {
        // Reads through whichever SchemaSdk is current, so after deleteAndRecreateDbs it reports
        // the fresh instance's state.
        return schemaSDK.getSchemaUpdateRequest()
    }

    // Updates the workflows in the Schema
    private suspend fun registerWorkflows() {
        // Each map value is a JSON string; one that fails to decode throws before any workflow is
        // registered.
        val workflowDefinitions = schemaSDK.getWorkflowDefinitions()
        val workflows =
            workflowDefinitions.values.toList().map { json.decodeFromString<WorkflowDefinition>(it) }
        // The decoded workflows are registered before the interface map is replaced below.
        workflowFactory.createAndRegisterAll(workflows)
        // Assigned last, so the interface map is swapped only after the workflows it names have
        // been registered.
        sdkInterface = schemaSDK.getInterfaceMappings()
    }

    /**
     * Does not reload the schema or clear sdkInterface or the registry; already registered
     * workflows stay until launch runs again.
     */
    suspend fun deleteAndRecreateDbs() {
        try {
            // The list of database names is read from schema_db before schema_db itself is
            // deleted, because that list lives inside it.
            driver.getConnection("schema_db").use { connection ->
                connection.prepareStatement("SELECT database_name FROM databases;").executeQuery()
                    .use {
                        while (it.next()) {
                            // Each database listed in the databases table is deleted by name while
                            // the cursor is still open.
                            driver.delete(it.getString("database_name"))
                        }
                    }
            }
            // Deleted after its cursor and connection have been closed by the use blocks above.
            driver.delete("schema_db")
            // A new SchemaSdk is built against the now-deleted databases, with a fresh update
            // service for the current mode.
            schemaSDK = SchemaSdk(driver, getSchemaUpdateService(), json, branchKey)
        } catch (e: Exception) {
            // Any failure is wrapped with the original cause; databases deleted before it stay
            // deleted, and schemaSDK keeps the old instance.
            throw Exception("Error while deleting DB", e)
        }
    }

    /**
     * Creates a new SchemaUpdateService on each call, reusing the shared httpClient, with the base
     * URL chosen by mode.
     */
    private fun getSchemaUpdateService(): SchemaUpdateService {
        val url =
            when (mode) {
                // Production and staging select fixed remote hosts; the last two choices select a
                // local server on port 8090.
                Mode.PRODUCTION -> "https://api2.sdk-backend.example"
                Mode.STAGING -> "http://gateway.stage.sdk-backend.example"
                Mode.LOCALHOST -> "http://localhost:8090"
                Mode.ANDROID_IP -> "http://10.0.2.2:8090" // Localhost for Android environment
            }

        return SchemaUpdateService(httpClient, url)
    }
}
