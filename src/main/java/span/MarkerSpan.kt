package span

/** Marks text that is deleted whole; the caller sets it on the text. */
class MarkerSpan
