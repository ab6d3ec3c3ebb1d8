// Stand-in for the IntelliJ Platform: the message bus, written from the plugin's callers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

/** Delivers what is published on a topic to its subscribers, synchronously on the publishing thread. */
class MessageBus {
    internal val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
            // Only this bus's own subscribers get the call; unlike the IntelliJ Platform's bus, it
            // has no parent or child buses to broadcast to.
            for ((t, handler) in subscriptions) if (t === topic) method.invoke(handler, *args.orEmpty())
            null
        }
        return topic.listenerClass.cast(proxy)
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val subscription = topic to handler
        mine += subscription
        bus.subscriptions += subscription
    }

    override fun dispose() {
        bus.subscriptions.removeAll(mine)
        mine.clear()
    }
}
