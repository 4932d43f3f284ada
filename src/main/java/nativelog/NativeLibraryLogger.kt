/*
 * Takes a format string and its arguments for each log line.
 */
package nativelog

/** The caller's log for native library look-ups. */
interface NativeLibraryLogger {
    fun log(format: String, vararg args: Any?)
}
