// Stand-in for the IntelliJ Platform: light services and their owners, written from the plugin's callers.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

interface ComponentManager : Disposable {
    fun <T : Any> getService(serviceClass: Class<T>): T
    val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * Owner of light services: one instance per class, made on first use through the constructor taking the most of
 * (owner, CoroutineScope). Disposal disposes the Disposable services and cancels the services' scopes.
 */
abstract class ComponentManagerImpl : ComponentManager {
    private val services = HashMap<Class<*>, Any>()
    private val job = SupervisorJob()

    @Volatile
    final override var isDisposed = false
        private set

    override fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(services.getOrPut(serviceClass) { create(serviceClass) })
    }

    private fun create(serviceClass: Class<*>): Any {
        val constructor = serviceClass.declaredConstructors.filter { !it.isSynthetic }.maxBy { it.parameterCount }
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map {
            if (it == CoroutineScope::class.java) CoroutineScope(SupervisorJob(job) + Dispatchers.Default) else this
        }
        val service = constructor.newInstance(*args.toTypedArray())
        if (service is Disposable) Disposer.register(this, service)
        return service
    }

    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        Disposer.dispose(this)
        job.cancel()
    }
}
