/*
 * Lazily creates one instance and counts its users under the object's monitor.
 */
package ly.img.android.pesdk.utils

/**
 * Holds one shared instance, made by [factory] when there is none or it is no longer [isValid].
 * [acquire] and [destroy] count its users; when the last one leaves, it is forgotten and handed to
 * [onDestroy].
 */
class SingletonReference<T : Any>(
    private val isValid: (T) -> Boolean = { true },
    private val onDestroy: (T) -> Unit = {},
    private val factory: () -> T
) {
    private var instance: T? = null
    private var users = 0

    val value: T
        // An instance that fails isValid is replaced by a new factory result, and onDestroy is not
        // called for the old one.
        @Synchronized get() = getIfExistsAndValid() ?: factory().also { instance = it }

    fun create() {
        value
    }

    @Synchronized
    fun getIfExistsAndValid(): T? = instance?.takeIf(isValid)

    @Synchronized
    fun acquire() {
        users++
        create()
    }

    @Synchronized
    fun destroy() {
        // Clamped at zero, so a destroy with no users still clears an instance that was made
        // through value without acquire.
        users = maxOf(0, users - 1)
        if (users == 0) {
            // The field is cleared before onDestroy runs, so the next value makes a new instance.
            instance?.also { instance = null }?.let(onDestroy)
        }
    }
}
