/*
 * A list of listeners that may be walked while another thread adds to it.
 */
package com.velvovik.sdk.base

internal class EventList<T> {

    class Node<T>(private val value: T) {
        @Volatile
        internal var next: Node<T>? = null

        fun value(): T = value

        fun next(): Node<T>? = next
    }

    @Volatile
    internal var head: Node<T>? = null

    fun head(): Node<T>? = head

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = head ?: return run { head = node }
        while (true) last = last.next ?: break
        last.next = node
    }
}
