@file:JvmName("ExportLineEditPaceActionKt")

package com.intellij.code.provenance.dev.actions

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(ExportLineEditPaceAction::class.java)
