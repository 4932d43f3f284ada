/*
 * Robolectric tests of CardValidator, whose constructor integer picks what each instance answers.
 * The tests drive it with MIME types, preference objects and result codes logged under the
 * ProfileInstaller tag. They also use a cue list encoded to a Parcel, file paths, a timestamp
 * stream and the no-argument instance. Each test checks the calls shown against fixed expected
 * values, including the exceptions thrown for refused input.
 */
package app.payment.cardvalidation

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CardValidatorRolesTest {
    /**
     * Variant 5 is reused for every accepted and refused MIME type below.
     */
    private val subtitles = CardValidator(5)

    private fun format(mime: String?) = F0.t_2(mime, listOf(byteArrayOf(7)))

    @Test
    fun subtitleFactoryAcceptsItsEightTypesOnly() {
        // Eight MIME types, each paired with the integer that c must return and the class that h
        // must build; four expect 1 and four expect 2.
        val parsers = mapOf(
            "text/x-ssa" to (1 to H1.b_2::class), "text/vtt" to (1 to B1.i_2::class),
            "application/x-subrip" to (1 to I1.a_2::class), "application/ttml+xml" to (1 to J1.e_2::class),
            "application/x-mp4-vtt" to (2 to L1.a_2::class), "application/x-quicktime-tx3g" to (2 to K1.a_2::class),
            "application/pgs" to (2 to G1.b_2::class), "application/dvbsubs" to (2 to F1.h::class),
        )
        for ((mime, expected) in parsers) {
            assertTrue(mime, subtitles.b(format(mime)))
            assertEquals(mime, expected.first, subtitles.c(format(mime)))
            assertEquals(mime, expected.second, subtitles.h(format(mime))::class)
            // The same type must be refused under variant 4.
            assertFalse(mime, CardValidator(4).b(format(mime)))
        }
        val dvb = format("application/dvbsubs")
        // The dvb result must hold the very object read from the input's p, not a copy.
        assertSame(dvb.p, (subtitles.h(dvb) as F1.h).initializationData)
        // An unknown type and a null type are both refused, with IllegalArgumentException from c
        // and from h.
        for (mime in listOf("text/plain", null)) {
            assertFalse(subtitles.b(format(mime)))
            assertThrows(IllegalArgumentException::class.java) { subtitles.c(format(mime)) }
            assertThrows(IllegalArgumentException::class.java) { subtitles.h(format(mime)) }
        }
        // Under variant 4, h throws IllegalStateException even for a type that variant 5 accepts.
        assertThrows(IllegalStateException::class.java) { CardValidator(4).h(format("text/vtt")) }
    }

    @Test
    fun summaryShowsTheValueOrNotSetForBothPreferenceKinds() {
        val context = RuntimeEnvironment.getApplication()
        // An empty preference of either kind shows "Not set"; a set one shows its text or its
        // entry.
        assertEquals("Not set", CardValidator(15).g(EditTextPreference(context)))
        assertEquals("Not set", CardValidator(3).g(ListPreference(context)))
        assertEquals("Ann", CardValidator(15).g(EditTextPreference(context).apply { text = "Ann" }))
        assertEquals("Weekly", CardValidator(3).g(ListPreference(context).apply { entry = "Weekly" }))
    }

    @Test
    fun profileInstallerResultsAndDiagnosticAreLoggedExceptForVariant18() {
        val names = listOf("INSTALL_SUCCESS", "ALREADY_INSTALLED", "UNSUPPORTED_ART_VERSION", "NOT_WRITABLE",
            "DESIRED_FORMAT_UNSUPPORTED", "BASELINE_PROFILE_NOT_FOUND", "IO_EXCEPTION", "PARSE_EXCEPTION")
        val failure = IOException("x")
        val logger = CardValidator(1)
        // Codes 1 to 11 are logged in order, and only codes 6 to 8 carry the IOException.
        for (code in 1..11) logger.i(code, if (code in 6..8) failure else null)
        logger.w()
        // These calls under variant 18 must log nothing, because the expected list holds only
        // variant 1's lines.
        CardValidator(18).apply { i(1, null); i(7, failure); w() }

        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) }
        // Codes 1 to 8 map to RESULT_ plus their names in order, at ERROR with the exception for 6
        // to 8 and at DEBUG otherwise. After that, code 9 logs an empty message, codes 10 and 11
        // log the two skip-file results, and w logs the diagnostic.
        val expected = names.mapIndexed { index, name ->
            if (index + 1 in 6..8) Triple(Log.ERROR, "RESULT_$name", failure) else Triple(Log.DEBUG, "RESULT_$name", null)
        } + listOf(Triple(Log.DEBUG, "", null), Triple(Log.DEBUG, "RESULT_INSTALL_SKIP_FILE_SUCCESS", null),
            Triple(Log.DEBUG, "RESULT_DELETE_SKIP_FILE_SUCCESS", null), Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null))
        assertEquals(expected, logs)
    }

    @Test
    fun encodedCuesReadBackAsBundlesAndDuration() {
        val bytes = CardValidator.encodeCues(D2.C_2(listOf("first", "second")), 42L)
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end, so it is reset to 0 before the Bundle is
        // read.
        parcel.setDataPosition(0)
        val bundle = parcel.readBundle(javaClass.classLoader)!!
        parcel.recycle()
        // The untyped getParcelableArrayList is deprecated on newer APIs.
        @Suppress("DEPRECATION")
        val cues = bundle.getParcelableArrayList<Bundle>("c")!!
        assertEquals(listOf("first", "second"), cues.map { it.getString("text") })
        assertEquals(42L, bundle.getLong("d"))
    }

    @Test
    fun pathsAreBuiltAndClassFilesRefused() {
        // With true, the path is normalized, so "a/b/../c.txt" becomes "a/c.txt"; with false, it
        // is kept as given.
        assertEquals("a/c.txt", CardValidator.toPath("a/b/../c.txt", true).toString())
        assertEquals("a/b/../c.txt", CardValidator.toPath("a/b/../c.txt", false).toString())
        val classFile = CardValidator.fileToPath(File("/x/y/Z.Class"))
        assertEquals("/x/y/Z.Class", classFile.toString())
        // The suffix check ignores case: Z.Class and Z.CLASS are refused, while Z.classes passes.
        assertFalse(CardValidator.isNotClassFile(classFile))
        assertFalse(CardValidator.isNotClassFile(CardValidator.toPath("Z.CLASS", false)))
        assertTrue(CardValidator.isNotClassFile(CardValidator.toPath("x/Z.classes", false)))
    }

    @Test
    fun streamParserReadsOnlyTheFirstLine() {
        val stream = K0.j_2("2020-01-01T00:00:00Z\nnot a date".byteInputStream())
        // The expected value is the epoch milliseconds of the first line's UTC timestamp; the
        // second line, which would not parse, must never be read.
        assertEquals(1577836800000L, CardValidator().e(Uri.parse("file:///feed"), stream))
    }

    @Test
    fun remainingRolesGiveWhatTheirBodiesSay() {
        val validator = CardValidator()
        assertEquals(-9223372036854775807L, (validator.a() as g1.q_2).durationUs)
        assertEquals(-1L, validator.f(g1.k_2()))
        assertFalse(validator.k(P.n_2()))
        validator.d(P.n_2(), true)
        validator.j(5L)
        val primary = T0.l_2()
        val secondary = T0.i_2()
        // m must keep the very objects passed in, which assertSame checks.
        val built = validator.m(primary, secondary) as T0.o_2
        assertSame(primary, built.primary)
        assertSame(secondary, built.secondary)
        // v gives a fallback whose primary is T0.l_2.l and whose secondary is null.
        val fallback = validator.v() as T0.o_2
        assertSame(T0.l_2.l, fallback.primary)
        assertNull(fallback.secondary)
    }
}
