package ly.img.android.pesdk.utils

import java.util.concurrent.CopyOnWriteArraySet

/**
 * A set that may be iterated while other threads add or remove.
 */
class CallSet<T> : CopyOnWriteArraySet<T>()
