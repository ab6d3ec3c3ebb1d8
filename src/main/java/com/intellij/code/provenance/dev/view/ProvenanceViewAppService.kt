package com.intellij.code.provenance.dev.view

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * Application-level service for the provenance tool window.
 *
 * [scope] is the `CoroutineScope` injected by the platform.
 * `Service.Level.APP` ensures only one instance exists per IDE process.
 *
 * IDE framework calls [dispose] automatically on shutdown or plugin unload
 */
@Service(Service.Level.APP)
class ProvenanceViewAppService(val scope: CoroutineScope) : Disposable {
	/**
	 * Cleanup method called by IDE platform when the plugin is unloaded.
	 */
	override fun dispose() {
	}
}
