/*
 * Stand-in for Compose UI's semantics properties (androidx.compose.ui:ui): the keys, the
 * configuration that holds one node's values, and Modifier.semantics that sets them. When a node
 * takes in its descendants' values (the merged tree), each key's merge policy decides.
 */
package androidx.compose.ui.semantics

import androidx.compose.ui.Modifier

class SemanticsPropertyKey<T>(
    val name: String,
    private val mergePolicy: (T?, T) -> T? = { parentValue, childValue -> parentValue ?: childValue },
) {
    internal fun merge(parentValue: T?, childValue: T): T? = mergePolicy(parentValue, childValue)

    override fun toString() = "SemanticsPropertyKey: $name"
}

interface SemanticsPropertyReceiver {
    operator fun <T> set(key: SemanticsPropertyKey<T>, value: T)
}

class SemanticsConfiguration : SemanticsPropertyReceiver {
    internal val props = LinkedHashMap<SemanticsPropertyKey<*>, Any?>()

    /** Whether this node takes in the values of its descendants. */
    internal var isMergingSemanticsOfDescendants = false

    override fun <T> set(key: SemanticsPropertyKey<T>, value: T) {
        props[key] = value
    }

    operator fun <T> contains(key: SemanticsPropertyKey<T>) = props.containsKey(key)

    internal fun copy() = SemanticsConfiguration().also {
        it.props.putAll(props)
        it.isMergingSemanticsOfDescendants = isMergingSemanticsOfDescendants
    }

    @Suppress("UNCHECKED_CAST")
    internal fun mergeChild(child: SemanticsConfiguration) {
        for ((k, v) in child.props) {
            (k as SemanticsPropertyKey<Any?>).merge(props[k], v)?.let { props[k] = it }
        }
    }

    internal companion object {
        /** The values of a node's semantics modifiers; an earlier modifier's value wins. */
        fun of(modifier: Modifier) = modifier.foldIn(SemanticsConfiguration()) { acc, e ->
            if (e is SemanticsModifier) {
                for ((k, v) in e.config.props) acc.props.putIfAbsent(k, v)
                acc.isMergingSemanticsOfDescendants = acc.isMergingSemanticsOfDescendants || e.config.isMergingSemanticsOfDescendants
            }
            acc
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> SemanticsConfiguration.getOrNull(key: SemanticsPropertyKey<T>): T? = props[key] as T?

private class SemanticsModifier(val config: SemanticsConfiguration) : Modifier.Element

fun Modifier.semantics(mergeDescendants: Boolean = false, properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    this then SemanticsModifier(SemanticsConfiguration().apply {
        isMergingSemanticsOfDescendants = mergeDescendants
        properties()
    })
