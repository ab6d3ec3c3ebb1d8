package com.intellij.code.provenance.dev.listeners

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(UnknownEventStackTraceListener::class.java)
