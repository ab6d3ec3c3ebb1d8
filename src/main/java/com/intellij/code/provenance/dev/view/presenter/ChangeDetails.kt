/*
 * Single-method interface yielding an optional details component for a given project.
 */
package com.intellij.code.provenance.dev.view.presenter

import com.intellij.openapi.project.Project

import java.awt.Component

fun interface ChangeDetails {
    fun getDetails(project: Project): Component?
}
