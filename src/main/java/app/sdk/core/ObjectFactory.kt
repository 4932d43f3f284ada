/*
 * Holds the SDK's process-wide state. The init method stores the app context and a new session id,
 * and setValue and getValue keep the caller's settings in a concurrent map. The get method builds
 * objects reflectively through their no-argument constructors and hands itself to those that
 * implement ObjectFactoryInitializationStrategy. init must run before anything reads appContext.
 */
package app.sdk.core

import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** What the factory hands, beside itself, to an object it makes; the SDK's objects take none. */
class InitializationOptions

/** An object that the factory hands itself to when it makes it. */
interface ObjectFactoryInitializationStrategy {
    fun c(objectFactory: ObjectFactory, options: InitializationOptions?)

    /** True when the factory keeps this instance and hands it out again. */
    fun a(): Boolean
}

/**
 * Makes the SDK's objects and holds what the library's caller sets up: the app context, through
 * init, and the values read by getValue, through setValue.
 */
object ObjectFactory {
    const val NO_MAPPING_ID = "NO_MAPPING_ID"

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
    var sessionId: String? = null
    private val values = ConcurrentHashMap<String, Any>()
    private val instances = ConcurrentHashMap<Class<*>, Any>()

    /** Sets the factory up on the caller's app context and starts a new session. */
    fun init(context: Context) {
        appContext = context.applicationContext
        sessionId = UUID.randomUUID().toString()
    }

    /** A null value removes the key. */
    fun setValue(key: String, value: Any?) {
        // ConcurrentHashMap takes no null values, so removing the key stands for null, and
        // getValue then returns null.
        if (value == null) values.remove(key) else values[key] = value
    }

    fun getValue(key: String): Any? = values[key]

    /** The app's manifest meta-data under key, or null. */
    fun getMetaData(key: String): Any? =
        appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData?.get(key)

    fun get(type: Class<*>): Any {
        instances[type]?.let { return it }
        // A type without a no-argument constructor throws here.
        val instance = type.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.c(this, null)
            if (instance.a()) {
                // When two threads race, putIfAbsent keeps the first cached instance, and that
                // instance is returned to both.
                return instances.putIfAbsent(type, instance) ?: instance
            }
        }
        // Instances that are not cached are built anew on every call.
        return instance
    }
}
