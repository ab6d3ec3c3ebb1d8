/*
 * Suspending function object that resolves a file hash to a path through the presenter's inspector
 * service, falling back to a labelled hash.
 */
package com.intellij.code.provenance.dev.view.dblookup.presenter

import kotlinx.coroutines.CoroutineScope

internal class DatabaseLookupPresenterShowResultDetailsFilePathResolverClosure(
    private val presenter: DatabaseLookupPresenter,
    private val hash: Long,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return presenter.inspectorService.getFilePath(hash) ?: "FileHash: $hash"
    }
}
