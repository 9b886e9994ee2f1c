/*
 * Stores a coroutine context as a left-leaning chain in which each node adds one element to a left
 * context whose innermost end is a single element. Lookup walks the chain from newest to oldest,
 * and fold visits elements from oldest to newest. minusKey and plus rebuild only the nodes they
 * must, and plus removes any element with the same key before appending, so each key appears at
 * most once. Equality compares element counts and then membership, so order does not matter.
 */
package coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Coroutine context made of the [left] context and one more [element].
 */
internal class CombinedContext(
    val element: Element,
    val left: CoroutineContext
) : CoroutineContext, Serializable {
    /**
     * Walks the chain iteratively rather than recursively; the first match from the newest end
     * wins, and the innermost non-combined left is asked directly.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folds left first; for CombinedContext(B, A) the result is op(op(initial, A), B).
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Nothing was removed deeper, so the same instance is returned to keep identity.
            newLeft === left -> this
            // A single remaining element is returned bare instead of being wrapped around an empty
            // context.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun equals(other: Any?): Boolean {
        return this === other || other is CombinedContext &&
                other.size() == size() && other.containsAll(this)
    }

    /**
     * Returns the number of elements in this context.
     */
    private fun size(): Int {
        var cur = this
        // Starts at 2 because this node's element and the innermost non-combined left each count
        // once.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * Returns `true` if this context contains all elements of the [context], including elements of nested contexts.
     */
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as Element)
            }
        }
    }

    /**
     * Returns `true` if the context or one of the nested contexts contains the [element].
     */
    private operator fun contains(element: Element): Boolean {
        return get(element.key) == element
    }

    override fun plus(context: CoroutineContext): CoroutineContext =
        when {
            context === EmptyCoroutineContext -> this
            else -> context.fold<CoroutineContext>(this) { acc: CoroutineContext, element: Element ->
                val removed = acc.minusKey(element.key)
                when {
                    removed === EmptyCoroutineContext -> element
                    else -> CombinedContext(element, removed)
                }
            }
        }

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
