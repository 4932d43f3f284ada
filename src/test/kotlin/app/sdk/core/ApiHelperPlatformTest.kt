/*
 * Checks ApiHelper's platform helpers under Robolectric. They locate a native library across the
 * base APK and split APKs, read another package's signatures, close quietly, and delete marked
 * spans around the cursor through an InputConnection. The APKs are small zip files in a
 * TemporaryFolder, and their paths are set on the application's ApplicationInfo. Field pairs
 * span-marked text with a proxy InputConnection that logs each call, so a test can see whether a
 * deletion ran inside one batch edit.
 */
package app.sdk.core

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.inputmethod.InputConnection
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import nativelog.NativeLibraryLogger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import span.MarkerSpan

@RunWith(RobolectricTestRunner::class)
class ApiHelperPlatformTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Entries are written with no content, since the lookups only read entry names.
     */
    private fun apk(name: String, vararg entries: String): String {
        val file = temp.newFile(name)
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() } }
        return file.path
    }

    @Test
    fun findsNativeLibrariesAcrossBaseAndSplitApks() {
        val base = apk("base.apk", "lib/x86/libfoo.so")
        val split = apk("split.apk", "lib/arm64-v8a/libfoo.so", "lib/arm64-v8a/libbar.so")
        app.applicationInfo.sourceDir = base
        app.applicationInfo.splitSourceDirs = arrayOf(split)
        // The base APK comes first, then the splits in order.
        assertArrayEquals(arrayOf(base, split), ApiHelper.getApkPaths(app))

        val looks = mutableListOf<String>()
        val logger = object : NativeLibraryLogger {
            override fun log(format: String, vararg args: Any?) { looks += String.format(format, *args) }
        }
        // The search goes APK by APK and tries every ABI inside each. The base has no arm64-v8a
        // copy but does have x86, so it wins over the split's arm64-v8a copy even though arm64-v8a
        // is listed first. The split is never searched, as the two log lines show.
        val found = ApiHelper.findNativeLibrary(app, arrayOf("arm64-v8a", "x86"), "libfoo.so", logger)!!
        // use closes the returned ZipFile once its name has been checked.
        found.zipFile!!.use { assertEquals(base, it.name) }
        assertEquals("lib/x86/libfoo.so", found.zipEntry!!.name)
        assertEquals(listOf("lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so").map { "Looking for $it in APK $base..." }, looks)

        // libbar.so is only in the split, so the lookup misses in the base APK and then finds it
        // there.
        val bar = ApiHelper.findNativeLibrary(app, arrayOf("x86", "arm64-v8a"), "libbar.so", logger)!!
        bar.zipFile!!.use { assertEquals(split, it.name) }
        assertNull(ApiHelper.findNativeLibrary(app, arrayOf("x86"), "libnone.so", logger))

        // Unlike findNativeLibrary, this collects every ABI that holds the library in any APK.
        assertEquals(setOf("x86", "arm64-v8a"), ApiHelper.findNativeLibraryAbis(app, "libfoo.so").toSet())
        assertEquals(setOf("arm64-v8a"), ApiHelper.findNativeLibraryAbis(app, "libbar.so").toSet())
    }

    @Test
    fun getsInstalledSignaturesAndClosesQuietly() {
        val signature = Signature(byteArrayOf(1, 2, 3))
        // installPackage makes other.app known to the shadow package manager along with its
        // signature.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "other.app"; signatures = arrayOf(signature) })
        assertArrayEquals(arrayOf(signature), ApiHelper().getSignatures(app.packageManager, "other.app"))
        assertThrows(PackageManager.NameNotFoundException::class.java) { ApiHelper().getSignatures(app.packageManager, "missing.app") }

        ApiHelper.closeQuietly(null)
        ApiHelper.closeQuietly { throw IOException("swallowed") }
        // IOException is swallowed, while other exceptions, such as this IllegalStateException,
        // pass through.
        assertThrows(IllegalStateException::class.java) { ApiHelper.closeQuietly(Closeable { throw IllegalStateException() }) }
    }

    /** Text with a MarkerSpan over [spanStart, spanEnd) and the cursor at [cursor]; calls records each batch edit call with the text at that moment. */
    private class Field(text: String, spanStart: Int, spanEnd: Int, cursor: Int) {
        val text = SpannableStringBuilder(text).apply {
            // A negative spanStart leaves the text without a span.
            if (spanStart >= 0) setSpan(MarkerSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            Selection.setSelection(this, cursor)
        }
        val calls = mutableListOf<String>()
        /**
         * The proxy answers true to every call and logs the method with the text as it is at that
         * moment. So beginBatchEdit shows the text before the deletion and endBatchEdit shows it
         * after.
         */
        val connection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(InputConnection::class.java)) { _, method, _ ->
            calls += "${method.name}:${this.text}"
            true
        } as InputConnection

        fun delete(before: Int, after: Int, codePoints: Boolean) = ApiHelper.deleteSpansAround(connection, text, before, after, codePoints)
    }

    @Test
    fun charModeDeletesOnlyWholeMarkedSpansInOneBatchEdit() {
        val plain = Field("abcdefghij", -1, -1, 5)
        // Without a span nothing is deleted, and the connection is never called.
        assertFalse(plain.delete(1, 1, false))
        assertEquals("abcdefghij" to emptyList<String>(), plain.text.toString() to plain.calls)

        val marked = Field("abcdefghij", 2, 8, 5)
        // Cursor 5 with one char on each side touches [4, 6), which lies inside the span [2, 8).
        // The whole span, c to h, is deleted, leaving "abij", all between one beginBatchEdit and
        // one endBatchEdit.
        assertTrue(marked.delete(1, 1, false))
        assertEquals(listOf("beginBatchEdit:abcdefghij", "endBatchEdit:abij"), marked.calls)

        val farSpan = Field("abcdefghij", 8, 10, 5)
        // The span [8, 10) lies beyond the one char after the cursor, so nothing is touched.
        assertFalse(farSpan.delete(1, 1, false))
        assertEquals("abcdefghij", farSpan.text.toString())

        val clamped = Field("abcdef", 1, 2, 3)
        // Five chars before cursor 3 are clamped to the start, giving [0, 3). That range covers
        // the span [1, 2), and the whole range is deleted, leaving "def".
        assertTrue(clamped.delete(5, 0, false))
        assertEquals("def", clamped.text.toString())
    }

    @Test
    fun codePointModeStepsOverPairsAndRefusesUnpairedSurrogates() {
        val emoji = "\uD83D\uDE00"
        val field = Field("a${emoji}b${emoji}c", 3, 4, 3)
        // The indexes are: a 0, emoji 1 to 2, b 3, emoji 4 to 5, c 6. One code point before cursor
        // 3 is the whole first emoji, and one after is the marked b, so [1, 4) is deleted.
        assertTrue(field.delete(1, 1, true))
        assertEquals("a${emoji}c", field.text.toString())

        // Each case meets a broken surrogate pair: a lone low surrogate before the cursor, a
        // cursor at 2 that splits the emoji's pair, and a lone high surrogate after the cursor.
        // All are refused before any call to the connection.
        for (bad in listOf(Field("a\uDC00b", 1, 2, 2), Field("a${emoji}b", 0, 1, 2), Field("a\uD83Db", 1, 2, 1))) {
            assertFalse(bad.delete(1, 1, true))
            assertTrue(bad.calls.isEmpty())
        }
    }

    @Test
    fun refusesRangeSelectionsNegativeLengthsAndNoText() {
        val field = Field("abcdef", 2, 4, 3)
        // Negative counts are refused in either mode, and null text is refused as well.
        assertFalse(field.delete(-1, 1, false))
        assertFalse(field.delete(1, -1, true))
        assertFalse(ApiHelper.deleteSpansAround(field.connection, null, 1, 1, false))
        // With a range selected instead of a cursor, nothing is deleted.
        Selection.setSelection(field.text, 2, 4)
        assertFalse(field.delete(1, 1, false))
        assertEquals("abcdef" to emptyList<String>(), field.text.toString() to field.calls)
    }
}
