/*
 * Holds a found native library's open zip and entry, both null until set.
 */
package nativelib

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** A native library found inside an APK: the open zip and its entry. */
class NativeLibrary(val separator: Char, val flags: Int) {
    var zipFile: ZipFile? = null
    var zipEntry: ZipEntry? = null
}
