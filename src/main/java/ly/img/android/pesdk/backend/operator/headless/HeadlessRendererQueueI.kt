/*
 * Declares the job-control operations, the global pause, and the five assignable callbacks that
 * HeadlessRenderer provides by delegating to the queue.
 */
package ly.img.android.pesdk.backend.operator.headless

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.utils.LockableList

interface HeadlessRendererQueueI {
    var onDone: () -> Unit
    var onJobDone: (job: RenderJob) -> Unit
    var onJobError: (job: RenderJob, throwable: Throwable) -> Unit
    var onJobProgressChanged: (job: RenderJob) -> Unit
    /**
     * Receives the lockable job list, so a handler reads the ids inside read to see a consistent
     * list.
     */
    var onJobListChanged: (jobList: LockableList<RenderJob>) -> Unit

    fun addNewJob(document: IDocumentSettings): RenderJob
    fun getJobs(): LockableList<RenderJob>
    fun pauseJob(job: RenderJob)
    fun resumeJob(job: RenderJob)
    fun cancelJob(job: RenderJob)
    fun cancelAll()
    fun pauseRendering()
    fun resumeRendering()
    fun isPaused(): Boolean
    fun release()
}
