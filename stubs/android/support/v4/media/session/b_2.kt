// Stand-in for outside code: the SDK's log call, written to android.util.Log.
package android.support.v4.media.session

import android.util.Log

object b_2 {
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }
}
