/*
 * Guards an ArrayList with a read-write lock and hands it only to blocks run under that lock: read
 * for any holder, write for the mutable subclass.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A list that is only read under its read lock.
 */
open class LockableList<T> {
    protected val lock = ReentrantReadWriteLock()
    protected val list: MutableList<T> = ArrayList()

    /**
     * Returns the block's result, so copy out what is needed, as in read { it.toList() }.
     */
    fun <R> read(block: (list: List<T>) -> R): R = lock.read { block(list) }
}

/**
 * A [LockableList] that is changed under its write lock.
 */
class LockableMutableList<T> : LockableList<T>() {
    fun <R> write(block: (list: MutableList<T>) -> R): R = lock.write { block(list) }
}
