package io.branch.nativecompute.database.migrations

import io.branch.nativecompute.database.ActionType
import io.branch.nativecompute.database.DefinitionAction
import io.branch.nativecompute.database.InterfaceAction

object WorkflowSetMigration {
    const val CURRENT_VERSION = 1

    // SDK interface to workflow mappings, one map per version
    val interfaces: List<Map<String, InterfaceAction>> = listOf(
        mapOf(
            "process_config_urls" to InterfaceAction(ActionType.SAVE, "process_all_config_urls@v1"),
            "register_event" to InterfaceAction(ActionType.SAVE, "register_event@v1"),
            "mark_event_as_completed" to InterfaceAction(ActionType.SAVE, "mark_event_as_completed@v1"),
            "get_device_schema_state" to InterfaceAction(ActionType.SAVE, "get_device_schema_state@v1"),
            "get_sdk_debug_hash" to InterfaceAction(ActionType.SAVE, "get_sdk_debug_hash@v1"),
        )
    )

    // Workflow definitions, one map per version
    val workflows: List<Map<String, DefinitionAction>> = listOf(
        mapOf(
            "register_event@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["register_event@v1"]),
            "process_config_url@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["process_config_url@v1"]),
            "process_all_config_urls@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["process_all_config_urls@v1"]),
            "get_capping_config_value@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["get_capping_config_value@v1"]),
            "mark_event_as_completed@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["mark_event_as_completed@v1"]),
            "get_device_schema_state@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["get_device_schema_state@v1"]),
            "get_sdk_debug_hash@v1" to DefinitionAction(ActionType.SAVE, workflowDefinitions["get_sdk_debug_hash@v1"])
        )
    )
}
