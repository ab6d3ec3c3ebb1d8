@file:JvmName("ProvenanceViewServiceKt")

package com.intellij.code.provenance.dev.view

import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope

val codeProvenanceViewAppScope: CoroutineScope
  get() = application.service<ProvenanceViewAppService>().scope
