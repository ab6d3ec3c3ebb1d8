/*
 * Exposes the provenance dev settings held in the platform Registry as typed properties and
 * checks. Every getter and setter goes straight to the Registry, so nothing is cached here and
 * changes made elsewhere show up on the next access. Properties with setters write their new value
 * back through the Registry entry they read from.
 */
package com.intellij.code.provenance.dev

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue

object ProvenanceDevRegistry {

  private const val STORAGE_UI_TIMEOUT_KEY = "code.provenance.storage.ui.timeout"

  /**
   * Looked up on every access instead of stored, so each getter and setter works on the current
   * Registry entry.
   */
  private val storageUITimeoutRegistryValue: RegistryValue
    get() = Registry.get(STORAGE_UI_TIMEOUT_KEY)

  var storageUITimeout: Int
    get() = storageUITimeoutRegistryValue.asInteger()
    set(value) = storageUITimeoutRegistryValue.setValue(value)

  private const val MOCK_AGENT_ACTIONS_KEY = "code.provenance.mock.agent.actions"

  /**
   * Uses the two-argument lookup, which yields the default true when the key cannot be read
   * instead of failing.
   */
  fun isMockAgentActionsEnabled(): Boolean =
    Registry.`is`(MOCK_AGENT_ACTIONS_KEY, true)

  private const val ENABLED_DEV_MODULE_KEY = "code.provenance.dev.module.enabled"

  /**
   * Read-only: no setter is offered for this key.
   */
  val enabledDevModule: Boolean
    get() = Registry.`is`(ENABLED_DEV_MODULE_KEY)

  private const val DEV_ACTIONS_ENABLED_KEY = "code.provenance.dev.actions.enabled"
  private val devActionsEnabledRegistryValue: RegistryValue
    get() = Registry.get(DEV_ACTIONS_ENABLED_KEY)

  var enabledDevActions: Boolean
    get() = devActionsEnabledRegistryValue.asBoolean()
    /**
     * Gives the setter a fixed Java-visible name, setDevActionsEnabled, instead of the name
     * derived from the property.
     */
    @JvmName("setDevActionsEnabled")
    set(value) = devActionsEnabledRegistryValue.setValue(value)

  private const val SHOULD_EXPORT_ANONYMOUS_AUTHORSHIP_ON_VCS_KEY =
    "code.provenance.should.export.anonymous.authorship.on.vcs"

  private val shouldExportAnonymousAuthorshipOnVcsRegistryValue: RegistryValue
    get() = Registry.get(SHOULD_EXPORT_ANONYMOUS_AUTHORSHIP_ON_VCS_KEY)

  var shouldExportAnonymousAuthorshipOnVcs: Boolean
    get() = shouldExportAnonymousAuthorshipOnVcsRegistryValue.asBoolean()
    set(value) = shouldExportAnonymousAuthorshipOnVcsRegistryValue.setValue(value)

  private const val SHOULD_GENERATE_STACK_TRACE_FOR_UNKNOWN_EVENTS_KEY =
    "code.provenance.should.generate.stack.trace.for.unknown.events"

  private val shouldGenerateStackTraceForUnknownEventsRegistryValue: RegistryValue
    get() = Registry.get(SHOULD_GENERATE_STACK_TRACE_FOR_UNKNOWN_EVENTS_KEY)

  var shouldGenerateStackTraceForUnknownEvents: Boolean
    get() = shouldGenerateStackTraceForUnknownEventsRegistryValue.asBoolean()
    set(value) = shouldGenerateStackTraceForUnknownEventsRegistryValue.setValue(value)
}
