/*
 * Parcels itself as its JSON text and rebuilds by parsing that text into a fresh instance, so
 * every key survives, not only the defaults.
 */
package sdk

import android.os.Parcel
import android.os.Parcelable
import app.sdk.data.JsonModel
import org.json.JSONObject

/** What the gateway is told of the SDK; sent with each request and passed in the screen's extras. */
class SdkContext() : JsonModel(), Parcelable {
    init {
        put("platform", "ANDROID")
        put("sdkVersion", "1.0.0")
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJsonString())
    }

    companion object {
        /**
         * JvmField exposes CREATOR as the static field that Android looks up for a Parcelable.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<SdkContext> {
            override fun createFromParcel(source: Parcel) = SdkContext().apply { jsonObject = JSONObject(source.readString()!!) }

            override fun newArray(size: Int) = arrayOfNulls<SdkContext>(size)
        }
    }
}
