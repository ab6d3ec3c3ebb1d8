/*
 * Resolves localized dev-module messages by key from the messages.ProvenanceDevBundle resource
 * bundle, substituting any given parameters into the text.
 */
package com.intellij.code.provenance.dev

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

@Suppress("DialogTitleCapitalization")
object ProvenanceDevBundle {
  private const val BUNDLE_FQN = "messages.ProvenanceDevBundle"
  private val BUNDLE = DynamicBundle(ProvenanceDevBundle::class.java, BUNDLE_FQN)

  fun message(@PropertyKey(resourceBundle = BUNDLE_FQN) key: String, vararg params: Any): String =
    BUNDLE.getMessage(key, *params)
}
