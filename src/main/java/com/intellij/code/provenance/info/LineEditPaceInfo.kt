package com.intellij.code.provenance.info

/**
 * Time spent editing line [index]; [includeInHumanTime] when a non-AI change wrote on it.
 */
data class LineEditPaceInfo(val index: Int, val totalEditMillis: Long, val includeInHumanTime: Boolean)
