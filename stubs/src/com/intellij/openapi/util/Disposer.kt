// Stand-in for the IntelliJ Platform: Disposer, written from the plugin's callers.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.WeakHashMap

/** A tree of disposables: disposing a parent disposes its children first, the last registered first. */
object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val parents = HashMap<Disposable, Disposable>()
    private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

    fun register(parent: Disposable, child: Disposable): Unit = synchronized(this) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
        parents[child] = parent
    }

    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { children[it]?.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach(::dispose)
        disposable.dispose()
    }

    fun newDisposable(parent: Disposable? = null): Disposable {
        val disposable = object : Disposable {
            override fun dispose() {}
        }
        if (parent != null) register(parent, disposable)
        return disposable
    }
}
