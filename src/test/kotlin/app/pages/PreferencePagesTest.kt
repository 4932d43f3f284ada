/*
 * Checks PreferenceRepository's save and load calls in a Robolectric app. A saved list must load
 * back value by value, and each loader must call back exactly once, with null for a key that was
 * never stored.
 */
package app.pages

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencePagesTest {
    private val repository = PreferenceRepository(RuntimeEnvironment.getApplication())

    /**
     * Runs a loader by reference and gathers every callback value, so the size of the list counts
     * the callbacks.
     */
    private fun load(call: suspend PreferenceRepository.(String, (Any?) -> Unit) -> Unit, key: String): List<Any?> {
        val results = mutableListOf<Any?>()
        runBlocking { repository.call(key) { results.add(it) } }
        return results
    }

    @Test
    fun savedListIsLoadedBack() {
        runBlocking { repository.saveListSuspend(listOf("page1" to listOf("a", "b"), "count" to 3)) }
        assertEquals(listOf(listOf("a", "b")), load(PreferenceRepository::loadPageSuspend, "page1"))
        assertEquals(listOf(3), load(PreferenceRepository::loadPageSuspend, "count"))
        // loadConfigSuspend must call back once for a stored key.
        assertEquals(1, load(PreferenceRepository::loadConfigSuspend, "count").size)
        // loadConfigSuspend and loadBatchSuspend must give the same result for the same key.
        assertEquals(load(PreferenceRepository::loadConfigSuspend, "page1"), load(PreferenceRepository::loadBatchSuspend, "page1"))
    }

    @Test
    fun missingKeyGivesNullOnce() {
        for (call in listOf(PreferenceRepository::loadConfigSuspend, PreferenceRepository::loadBatchSuspend, PreferenceRepository::loadPageSuspend)) {
            assertEquals(listOf<Any?>(null), load(call, "never-stored"))
        }
    }
}
