/*
 * Pairs the SDK interface names seeded in schema_db with the JSON workflow definitions behind
 * them, with one map per version in each list. Each interface entry is a SAVE action that names a
 * workflow. Each workflow entry is a SAVE action that carries that workflow's JSON from
 * workflowDefinitions. A definition is a graph of named jobs: each job uses an action or another
 * workflow, takes templated inputs from workflowInputs or earlier jobs, lists its needs and may
 * carry an if condition. Together they register and cap events, mark events completed, refresh
 * remote configuration URLs, report schema state and supply a persistent debug hash.
 */
package io.branch.nativecompute.database.migrations

import io.branch.nativecompute.database.ActionType
import io.branch.nativecompute.database.DefinitionAction
import io.branch.nativecompute.database.InterfaceAction

object WorkflowSetMigration {
    /**
     * The workflow set version; the seeded versioned_sets row in schema_db starts
     * workflow_set_version at 0.
     */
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

/**
 * Maps each workflow name to its JSON definition. In register_event@v1, SelectPreviousEvent
 * returns the newest earlier same-name event that is not bypassed, not capped and has a server
 * response, as created_utc (0 if none) and event_count (0 or 1). get_capping_config_value@v1 gives
 * value -1 with reason bypass when any attribution input is set or debug is on; otherwise it gives
 * the config value for the event name. The event is capped when the value is -2, or 0 with a
 * previous event, or positive with a gap of at most value * 1000. For example, 86400 with a
 * 49000000 ms gap caps, since 49000000 ≤ 86400000.
 */
val workflowDefinitions = mapOf(
    "register_event@v1" to """{
  "name": "register_event@v1",
  "outputs": "#{{ jobs.ReturnValues }}",
  "jobs": {
    "SelectPreviousEvent": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "events_db",
        "statement": "WITH Q as (SELECT created_utc FROM events WHERE name = ?1 AND capping_reason <> 'bypass' AND capping_decision <> 1 AND server_response_utc is not null ORDER BY created_utc DESC limit 1) SELECT IFNULL(MAX(created_utc), 0) created_utc, COUNT(*) event_count FROM Q;",
        "params": [
          "#{{ workflowInputs.name }}"
        ]
      }
    },
    "GetCurrentTS": {
      "use": "GetTimeStampAction"
    },
    "GetCappingValue": {
      "use": "get_capping_config_value@v1",
      "inputs": {
        "eventName": "#{{ workflowInputs.name }}",
        "universal_link_url": "#{{ workflowInputs.universal_link_url }}",
        "search_ad_encoded": "#{{ workflowInputs.search_ad_encoded }}",
        "local_url": "#{{ workflowInputs.local_url }}",
        "spotlight_identifier": "#{{ workflowInputs.spotlight_identifier }}",
        "external_intent_uri": "#{{ workflowInputs.external_intent_uri }}",
        "external_intent_extra": "#{{ workflowInputs.external_intent_extra }}",
        "android_app_link_url": "#{{ workflowInputs.android_app_link_url }}",
        "push_identifier": "#{{ workflowInputs.push_identifier }}",
        "google_search_install_referrer": "#{{ workflowInputs.google_search_install_referrer }}",
        "debug": "#{{ workflowInputs.debug }}",
        "install_referrer_extras": "#{{ workflowInputs.install_referrer_extras }}",
        "link_identifier": "#{{ workflowInputs.link_identifier }}",
        "referrer_gclid": "#{{ workflowInputs.referrer_gclid }}",
        "is_full_app_conversion": "#{{ workflowInputs.is_full_app_conversion }}"
      }
    },
    "ComputeIsCapping": {
      "needs": [
        "GetCappingValue",
        "SelectPreviousEvent",
        "GetCurrentTS"
      ],
      "use": "EchoAction",
      "inputs": {
        "GetCurrentTS": "#{{ jobs.GetCurrentTS }}",
        "capping_value": "#{{ jobs.GetCappingValue.capping_value }}",
        "output": "#{{ (jobs.GetCappingValue.capping_value == -2) || ((jobs.GetCappingValue.capping_value == 0) && (jobs.SelectPreviousEvent[0].event_count == 1)) || ((jobs.GetCappingValue.capping_value > 0) && ((jobs.GetCurrentTS - jobs.SelectPreviousEvent[0].created_utc) <= (jobs.GetCappingValue.capping_value * 1000))) }}"
      }
    },
    "GetEventIdentifier": {
      "use": "GenerateIdentifierAction",
      "needs": [
        "GetCappingValue"
      ]
    },
    "InsertEvent": {
      "use": "DatabaseExecuteAction",
      "inputs": {
        "database": "events_db",
        "statement": "INSERT INTO events (event_id, name, capping_value, verification_mode, capping_decision, capping_reason) VALUES (?1, ?2, ?3, ?4, ?5, ?6);",
        "params": [
          "#{{ jobs.GetEventIdentifier }}",
          "#{{ workflowInputs.name }}",
          "#{{ jobs.GetCappingValue.capping_value }}",
          "#{{ jobs.GetCappingValue.verification_mode }}",
          "#{{ jobs.ComputeIsCapping.output }}",
          "#{{ jobs.GetCappingValue.reason }}"
        ]
      },
      "needs": [
        "SelectPreviousEvent",
        "ComputeIsCapping",
        "GetEventIdentifier"
      ]
    },
    "CappingValues": {
      "use": "EchoAction",
      "inputs": {
        "verification_mode": "#{{ jobs.GetCappingValue.verification_mode ?: false }}",
        "capping_value": "#{{ jobs.GetCappingValue.capping_value }}",
        "capping_reason": "#{{ jobs.GetCappingValue.reason }}",
        "capping_decision": "#{{ jobs.ComputeIsCapping.output }}",
        "id": "#{{ jobs.GetEventIdentifier }}"
      },
      "needs": [
        "InsertEvent"
      ]
    },
    "CappingConfig": {
      "use": "EchoAction",
      "inputs": {
        "native_compute": "#{{ jobs.CappingValues }}"
      },
      "needs": [
        "CappingValues"
      ]
    },
    "MergeMapValues": {
       "use": "EchoAction",
       "inputs": {
         "event_data": "#{{ jobs.CappingConfig + workflowInputs }}"
       },
       "needs": [
         "CappingConfig"
       ]
    },
    "ReturnValues" : {
       "use": "MapGetAction",
       "inputs": {
         "map": "#{{ jobs.MergeMapValues }}",
         "key": "event_data"
       },
       "needs": [
         "MergeMapValues"
       ]
    }
  }
}""",

    "process_config_url@v1" to """{
   "name": "process_config_url@v1",
   "jobs": {
     "RequestConfigUrl": {
       "use": "NetworkAction",
       "inputs": {
         "method": "GET",
         "url": "#{{ workflowInputs.url }}",
         "headers": {
           "If-None-Match": "#{{ workflowInputs.eTag }}"
         },
         "type": "array",
         "body": null
       }
     },
     "StoreConfigData": {
       "use": "DatabaseExecuteAction",
       "needs": [
         "RequestConfigUrl"
       ],
       "if": "#{{ jobs.RequestConfigUrl.status == 200 }}",
       "inputs": {
         "database": "configurations_db",
         "statement": "INSERT OR REPLACE INTO config_values (config_key, config_json) VALUES (?, ?);",
         "params": [
           "#{{ workflowInputs.configKey }}",
           "#{{ jobs.RequestConfigUrl.body }}"
         ]
       }
     },
     "GetDatabaseTimestamp": {
       "use": "DatabaseExecuteQueryAction",
       "needs": [
         "RequestConfigUrl"
       ],
       "if": "#{{ (jobs.RequestConfigUrl.status == 200) || (jobs.RequestConfigUrl.status == 304) }}",
       "inputs": {
         "database": "schema_db",
         "statement": "SELECT (round((julianday('now') - 2440587.5) * 86400000)) as DatabaseTimestamp;",
         "params": []
       }
     },
     "UpdateConfigMetaData": {
       "use": "DatabaseExecuteAction",
       "needs": [
         "StoreConfigData",
         "GetDatabaseTimestamp"
       ],
       "if": "#{{ (jobs.RequestConfigUrl.status == 200) || (jobs.RequestConfigUrl.status == 304) }}",
       "inputs": {
         "database": "schema_db",
         "statement": "UPDATE config_urls SET content_hash = ?, last_processed_utc = ? WHERE config_key = ?;",
         "params": [
           "#{{ jobs.RequestConfigUrl.headers.etag[0] ?: \"\" }}",
           "#{{ jobs.GetDatabaseTimestamp[0].DatabaseTimestamp }}",
           "#{{ workflowInputs.configKey }}"
         ]
       }
     },
     "LogNetworkError": {
       "use": "LogAction",
       "needs": [
         "RequestConfigUrl"
       ],
       "if": "#{{ (jobs.RequestConfigUrl.status != 200) && (jobs.RequestConfigUrl.status != 304) }}",
       "inputs": {
         "message": "#{{ \"Error accessing \" + workflowInputs.url }}"
       }
     },
     "LogNetworkSuccess": {
       "use": "LogAction",
       "needs": [
         "UpdateConfigMetaData"
       ],
       "inputs": {
         "message": "#{{ \"Completed update for \" + workflowInputs.url }}"
       }
     }
   }
 }""",

    "process_all_config_urls@v1" to """{
    "name": "process_all_config_urls@v1",
    "imports": [
      "process_config_url@v1"
    ],
    "jobs": {
      "SelectRecords": {
        "use": "DatabaseExecuteQueryAction",
        "inputs": {
          "database": "schema_db",
          "statement": "SELECT cu.config_key, cu.config_url, cu.content_hash FROM config_urls cu WHERE ifnull(cu.last_processed_utc, 0) <= (round((julianday('now') - 2440587.5) * 86400000)) - (cu.time_to_live_seconds * 1000);",
          "params": []
        }
      },
      "LoopRecords": {
        "use": "LoopAction",
        "needs": [
          "SelectRecords"
        ],
        "inputs": {
          "list": "#{{ jobs.SelectRecords }}",
          "template": {
            "url": "#{{ item.config_url }}",
            "eTag": "#{{ item.content_hash }}",
            "configKey": "#{{ item.config_key }}"
          },
          "workflow": "process_config_url@v1",
          "mode": "map"
        }
      }
    }
  }""",

    "get_capping_config_value@v1" to """{
  "name": "get_capping_config_value@v1",
  "outputs": "#{{ jobs.returnValues }}",
  "jobs": {
    "capBaseOnBypassList": {
      "use": "EchoAction",
      "if": "#{{
          (workflowInputs.universal_link_url != null) ||
          (workflowInputs.search_ad_encoded != null) ||
          (workflowInputs.local_url != null) ||
          (workflowInputs.spotlight_identifier != null) ||
          (workflowInputs.external_intent_uri != null) ||
          (workflowInputs.external_intent_extra != null) ||
          (workflowInputs.android_app_link_url != null) ||
          (workflowInputs.push_identifier != null) ||
          (workflowInputs.google_search_install_referrer != null) ||
          (workflowInputs.debug == true) ||
          (workflowInputs.debug == 1) ||
          (workflowInputs.install_referrer_extras != null) ||
          (workflowInputs.link_identifier != null) ||
          (workflowInputs.referrer_gclid != null) ||
          (workflowInputs.is_full_app_conversion == true)
        }}",
      "inputs": {
        "reason": "bypass",
        "value": -1
      }
    },
    "cappingConfigRecord": {
      "use": "DatabaseExecuteQueryAction",
      "if": "#{{ jobs.capBaseOnBypassList == null }}",
      "inputs": {
        "database": "configurations_db",
        "statement": "SELECT config_json FROM config_values WHERE config_key = 'capping';",
        "params": []
      },
      "needs": [
        "capBaseOnBypassList"
      ]
    },
    "cappingConfigObject": {
      "use": "JsonDecodeAction",
      "if": "#{{ jobs.cappingConfigRecord != null }}",
      "inputs": {
        "json": "#{{ jobs.cappingConfigRecord[0].config_json }}"
      },
      "needs": [
        "cappingConfigRecord"
      ]
    },
    "capBasedOnConfigValue": {
      "use": "MapGetAction",
      "if": "#{{ jobs.cappingConfigObject.data != null }}",
      "inputs": {
        "map": "#{{ jobs.cappingConfigObject.data }}",
        "key": "#{{ workflowInputs.eventName }}"
      },
      "needs": [
        "cappingConfigObject"
      ]
    },
    "appendReasonToCappingConfigValue": {
      "use": "EchoAction",
      "inputs": {
        "reason": "config",
        "value": "#{{ jobs.capBasedOnConfigValue }}"
      },
      "needs": [
        "capBasedOnConfigValue"
      ]
    },
    "coalesceCappingValues": {
      "use": "CoalesceAction",
      "inputs": {
        "values": [
          "#{{ jobs.capBaseOnBypassList }}",
          "#{{ jobs.appendReasonToCappingConfigValue }}"
        ]
      },
      "needs": [
        "capBaseOnBypassList",
        "appendReasonToCappingConfigValue"
      ]
    },
    "returnValues": {
      "use": "EchoAction",
      "inputs": {
        "verification_mode": "#{{ jobs.cappingConfigObject.native_sdk_verification_mode ?: false }}",
        "capping_value": "#{{ jobs.coalesceCappingValues.value }}",
        "reason": "#{{ jobs.coalesceCappingValues.reason }}"
      },
      "needs": [
        "cappingConfigObject",
        "coalesceCappingValues"
      ]
    }
  }
}""",

    "mark_event_as_completed@v1" to """{
  "name": "mark_event_as_completed@v1",
  "jobs": {
    "SelectPreviousEvent": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "events_db",
        "statement": "UPDATE events SET server_response_utc = round((julianday('now') - 2440587.5) * 86400000) WHERE event_id = ?1;",
        "params": [
          "#{{ workflowInputs.id }}"
        ]
      }
    }
  }
}""",

    "get_device_schema_state@v1" to """{
  "name": "get_device_schema_state@v1",
  "outputs": "#{{ jobs.ReturnValues }}",
  "jobs": {
    "QuerySchemaVersions": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT 'Workflow Definition Set' as set_name, workflow_set_version as version FROM versioned_sets UNION SELECT 'Configuration URL Set' as set_name, config_set_version as version FROM versioned_sets ORDER BY set_name ASC;",
        "params": []
      }
    },
    "QueryDatabaseVersions": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT database_name, database_version FROM databases ORDER BY database_name ASC;",
        "params": []
      }
    },
    "QuerySettings": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT sync_schema_ttl_seconds FROM sdk_settings;",
        "params": []
      }
    },
    "QueryInterfaceMappings": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT sdk_interface_name, workflow_name FROM sdk_interface_mappings ORDER BY sdk_interface_name ASC;",
        "params": []
      }
    },
    "QueryWorkflows": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT workflow_name FROM workflows ORDER BY workflow_name ASC;",
        "params": []
      }
    },
    "QueryConfigUrls": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT config_key, config_url, time_to_live_seconds, content_hash FROM config_urls ORDER BY config_key ASC;",
        "params": []
      }
    },
    "ReturnValues": {
      "use": "EchoAction",
      "needs": [
        "QuerySchemaVersions",
        "QueryDatabaseVersions",
        "QuerySettings",
        "QueryInterfaceMappings",
        "QueryWorkflows",
        "QueryConfigUrls"
      ],
      "inputs": {
        "sections": [
          {
            "name": "Schema Set Versions",
            "columns": [
              "set_name",
              "version"
            ],
            "values": "#{{ jobs.QuerySchemaVersions }}"
          },
          {
            "name": "Databases Versions",
            "columns": [
              "database_name",
              "database_version"
            ],
            "values": "#{{ jobs.QueryDatabaseVersions }}"
          },
          {
            "name": "Settings",
            "columns": [
              "sync_schema_ttl_seconds"
            ],
            "values": "#{{ jobs.QuerySettings }}"
          },
          {
            "name": "Interface Mappings",
            "columns": [
              "sdk_interface_name",
              "workflow_name"
            ],
            "values": "#{{ jobs.QueryInterfaceMappings }}"
          },
          {
            "name": "Workflows",
            "columns": [
              "workflow_name"
            ],
            "values": "#{{ jobs.QueryWorkflows }}"
          },
          {
            "name": "Configuration URLs",
            "columns": [
              "config_key",
              "config_url",
              "time_to_live_seconds",
              "content_hash"
            ],
            "values": "#{{ jobs.QueryConfigUrls }}",
            "actions": [
              {
                "name": "Process All Config URLs",
                "workflow": "process_all_config_urls@v1",
                "inputs": {}
              }
            ]
          }
        ]
      }
    }
  }
}""",

    "get_sdk_debug_hash@v1" to """{
  "name": "get_sdk_debug_hash@v1",
  "outputs": "#{{ jobs.returnValues }}",
  "jobs": {
    "querySdkDebugHash": {
      "use": "DatabaseExecuteQueryAction",
      "inputs": {
        "database": "schema_db",
        "statement": "SELECT data_value FROM sdk_meta_data WHERE data_key = ? LIMIT 1;",
        "params": [
          "sdk_debug_hash"
        ]
      }
    },
    "cleanQueryData": {
      "use": "EchoAction",
      "needs": [
        "querySdkDebugHash"
      ],
      "if": "#{{ prelude.len(jobs.querySdkDebugHash) > 0 }}",
      "inputs": {
        "value": "#{{ jobs.querySdkDebugHash[0].data_value }}"
      }
    },
    "generateSdkDebugHash": {
      "use": "GenerateIdentifierAction"
    },
    "saveSdkDebugHash": {
      "use": "DatabaseExecuteAction",
      "needs": [
        "querySdkDebugHash",
        "generateSdkDebugHash"
      ],
      "if": "#{{ prelude.len(jobs.querySdkDebugHash) == 0 }}",
      "inputs": {
        "database": "schema_db",
        "statement": "INSERT OR REPLACE INTO sdk_meta_data (data_key, data_value) VALUES (?, ?);",
        "params": [
          "sdk_debug_hash",
          "#{{ jobs.generateSdkDebugHash }}"
        ]
      }
    },
    "coalesceSdkDebugHash": {
      "use": "CoalesceAction",
      "inputs": {
        "values": [
          "#{{ jobs.cleanQueryData.value }}",
          "#{{ jobs.generateSdkDebugHash }}"
        ]
      },
      "needs": [
        "cleanQueryData",
        "generateSdkDebugHash"
      ]
    },
    "returnValues": {
      "use": "EchoAction",
      "inputs": {
        "sdk_debug_hash": "#{{ jobs.coalesceSdkDebugHash }}"
      },
      "needs": [
        "coalesceSdkDebugHash"
      ]
    }
  }
}"""
)
