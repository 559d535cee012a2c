/*
 * Runs queued Runnables one at a time on its own thread, taking them from the blocking queue held
 * in a ResumeInfo. The queue lives in the ResumeInfo, not the thread, so a thread stopped by
 * shutdownForResume leaves its unrun events for the next GLThread built with the same ResumeInfo.
 */
package ly.img.android.opengl.egl

import java.util.concurrent.LinkedBlockingQueue

/**
 * The render thread: runs the queued events one after another, in the order they were queued.
 *
 * It makes no GL context, which needs a GPU; each document renders its own chunks.
 */
class GLThread(private val resumeInfo: ResumeInfo, daemon: Boolean) : Thread("GLThread") {

    /**
     * Carries the events that a thread shut down by [shutdownForResume] left queued to the next
     * [GLThread], which runs them first.
     */
    class ResumeInfo {
        internal val events = LinkedBlockingQueue<Runnable>()
    }

    @Volatile
    private var running = true

    init {
        isDaemon = daemon
    }

    fun queueEvent(event: Runnable) {
        resumeInfo.events.put(event)
    }

    /**
     * Ends this thread after the event it is running, without waiting for it, and returns the events
     * still queued. Called from one of this thread's own events.
     */
    fun shutdownForResume(): ResumeInfo {
        running = false
        return resumeInfo
    }

    override fun run() {
        while (running) {
            // take blocks while the queue is empty, and running is read only between events, so a
            // stop takes effect once the current event returns.
            resumeInfo.events.take().run()
        }
    }
}
