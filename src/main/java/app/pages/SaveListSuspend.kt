package app.pages

suspend fun PreferenceRepository.saveListSuspend(list: List<*>): Any? {
    val x = this
    // Returns whatever save produces for the list, unchanged.
    return x.save(list)
}
