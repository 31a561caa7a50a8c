/*
 * Instantiates the optional feature parts listed by name through reflection, returning only those
 * that load and implement ModePart.
 */
package com.cyrolin.metrics

/**
 * Discovers [ModePart]s by their implementation class names alone; classes that
 * are missing or fail to load are skipped.
 */
internal object Parts {
    val names = listOf(
        "com.cyrolin.metrics.replay.ReplayPart",
        "com.cyrolin.metrics.surveys.SurveysPart",
    )

    fun load(): List<ModePart> = names.mapNotNull { name ->
        try {
            Class.forName(name, true, Parts::class.java.classLoader)
                .getDeclaredConstructor()
                .newInstance() as? ModePart
        } catch (_: Throwable) {
            // A load, construction or initializer failure skips that one part instead of failing
            // the whole list.
            null
        }
    }
}
