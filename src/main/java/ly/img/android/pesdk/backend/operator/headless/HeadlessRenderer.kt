/*
 * Forwards every job and pause call to the shared HeadlessRendererQueue and exposes callback
 * properties that the queue invokes on the render thread. The callbacks default to no-ops, so a
 * caller assigns only those it needs. Several renderers can be registered at once, and each one
 * gets the callbacks until its own release.
 */
package ly.img.android.pesdk.backend.operator.headless

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.utils.LockableList

/**
 * Renders documents in the background on the one shared [HeadlessRendererQueue], and gets all its
 * callbacks on the render thread until [release].
 */
class HeadlessRenderer : HeadlessRendererQueueI {
    private val queue = HeadlessRendererQueue.getInstance()

    /**
     * Replacing a callback here changes only this renderer's handling, not that of other
     * registered renderers.
     */
    override var onDone: () -> Unit = {}
    override var onJobDone: (job: RenderJob) -> Unit = {}
    override var onJobError: (job: RenderJob, throwable: Throwable) -> Unit = { _, _ -> }
    override var onJobProgressChanged: (job: RenderJob) -> Unit = {}
    override var onJobListChanged: (jobList: LockableList<RenderJob>) -> Unit = {}

    init {
        // Registers before any job can be added through this renderer, so it sees every later
        // change to the queue.
        queue.registerRenderer(this)
    }

    override fun addNewJob(document: IDocumentSettings): RenderJob = queue.addNewJob(document)

    override fun getJobs(): LockableList<RenderJob> = queue.getJobs()

    override fun pauseJob(job: RenderJob) = queue.pauseJob(job)

    override fun resumeJob(job: RenderJob) = queue.resumeJob(job)

    override fun cancelJob(job: RenderJob) = queue.cancelJob(job)

    override fun cancelAll() = queue.cancelAll()

    override fun pauseRendering() = queue.pauseRendering()

    override fun resumeRendering() = queue.resumeRendering()

    override fun isPaused(): Boolean = queue.isPaused()

    /** Stops this renderer's callbacks; the queue and the other renderers go on. */
    override fun release() = queue.releaseRenderer(this)
}
