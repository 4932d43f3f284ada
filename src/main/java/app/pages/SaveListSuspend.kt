/*
 * Suspends on the repository's save for the list and returns whatever save returns.
 */
package app.pages

suspend fun PreferenceRepository.saveListSuspend(list: List<*>): Any? {
    return save(list)
}
