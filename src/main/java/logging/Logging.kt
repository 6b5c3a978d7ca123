/*
 * Gives subclasses a logger that writes to Log, tagged with a class name.
 */
package logging

import android.util.Log

/**
 * The base class of a companion object whose [logger] writes to [Log] under the name of the class
 * that owns the companion.
 */
public open class Logging {

    /**
     * A companion's class is nested in its owner, so enclosingClass yields the owner; a top-level
     * subclass falls back to its own name.
     */
    public val logger: Logger = Logger((javaClass.enclosingClass ?: javaClass).simpleName)

    /**
     * Builds each message only when it is written.
     */
    public class Logger(private val tag: String) {

        public fun debug(message: () -> String) {
            Log.d(tag, message())
        }

        public fun error(message: () -> String) {
            Log.e(tag, message())
        }
    }
}
