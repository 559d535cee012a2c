package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.os.PowerManager
import android.util.SparseArray
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.IMGLY
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.utils.CallSet
import ly.img.android.pesdk.utils.LockableList
import ly.img.android.pesdk.utils.LockableMutableList
import ly.img.android.pesdk.utils.SingletonReference

/**
 * The main job queue that holds, creates, executes and managed the rendering jobs.
 *
 * use [instance] to get a [HeadlessRendererQueue].
 *
 * For jobs to be execute it is important that the [renderThread] gets lived up.
 * Otherwise the jobs will not be processed.
 */
class HeadlessRendererQueue private constructor() : HeadlessRendererQueueI {
    companion object {
        private val instance: SingletonReference<HeadlessRendererQueue> =
            SingletonReference(factory = { HeadlessRendererQueue() })

        @JvmSynthetic
        internal fun getInstance() = instance.value
    }

    /**
     * A fair lock serves waiting threads in arrival order.
     */
    private val queueLock = ReentrantLock(true)
    private val jobs = SparseArray<JobImp>()
    private val jobQueue = LinkedList<Int>()
    private val pausedJobs = LinkedList<Int>()
    private val renderJobs = LockableMutableList<RenderJob>()
    private val listeners = CallSet<HeadlessRenderer>()

    private var latestJobId: Int = 0

    private val wakeLock: PowerManager.WakeLock by lazy {
        val powerManager = IMGLY.getAppSystemService(Context.POWER_SERVICE) as PowerManager

        // The timestamp gives each lock its own tag.
        val tag = "RenderService_${System.currentTimeMillis()}"
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
        wakeLock.setReferenceCounted(true)
        wakeLock
    }

    // Resuming schedules the worker loop again, unless a loop run is already pending.
    private var stopped = false
        set(value) {
            field = value
            // This shares nextSend with the loop, so a resume never queues a second pending run.
            if (!value && nextSend.compareAndSet(false, true)) {
                renderThread.value.queueEvent(workerLoop)
            }
        }

    private var resumeInfo: GLThread.ResumeInfo = GLThread.ResumeInfo()

    @JvmSynthetic
    internal val renderThread: SingletonReference<GLThread> = SingletonReference(
            { it.isAlive },
            { resumeInfo = it.shutdownForResume() },
            { GLThread(resumeInfo, true).apply { start() } }
    )

    /**
     * Add a [HeadlessRenderer] to this queue.
     * The queue is not started until a job is added.
     */
    @JvmSynthetic
    internal fun registerRenderer(listener: HeadlessRenderer) {
        listeners.add(listener)
    }

    /**
     *  Remove a [HeadlessRenderer] from this queue.
     *  The queue is not stopped while there is still work to do.
     */
    @JvmSynthetic
    internal fun releaseRenderer(listener: HeadlessRenderer) {
        listeners.remove(listener)
    }

    @set:JvmSynthetic
    override var onDone: () -> Unit = {
        listeners.forEach { it.onDone() }
    }

    @set:JvmSynthetic
    override var onJobDone: (job: RenderJob) -> Unit = { job ->
        listeners.forEach { it.onJobDone(job) }
    }

    @set:JvmSynthetic
    override var onJobError: (job: RenderJob, throwable: Throwable) -> Unit = { job, e ->
        listeners.forEach { it.onJobError(job, e) }
    }

    @set:JvmSynthetic
    override var onJobProgressChanged: (job: RenderJob) -> Unit = { job ->
        listeners.forEach { it.onJobProgressChanged(job) }
    }

    @set:JvmSynthetic
    override var onJobListChanged: (jobList: LockableList<RenderJob>) -> Unit = { jobList ->
        updateRenderJobs()
        listeners.forEach { it.onJobListChanged(jobList) }
    }

    private fun updateRenderJobs() {
        renderJobs.write { list ->
            list.clear()
            // The snapshot is rebuilt in key order, which is creation order.
            for (i in 0 until jobs.size()) {
                list.add(jobs.valueAt(i))
            }
        }
    }

    @AnyThread
    override fun addNewJob(
        document: IDocumentSettings
    ): RenderJob = queueLock.withLock {

        // Ids start at 0 and only increase, which keeps SparseArray.append cheap and the keys in
        // creation order.
        val newJob = JobImp(latestJobId++, document)
        jobs.append(newJob.id, newJob)
        jobQueue.add(newJob.id)
        renderThread.create()
        checkWorkerLoop()
        onJobListChanged(renderJobs)
        newJob
    }

    override fun getJobs(): LockableList<RenderJob> = renderJobs

    @AnyThread
    override fun pauseJob(job: RenderJob): Unit = queueLock.withLock {
        // remove returns false for a job that is not queued, so pausing twice or pausing a
        // finished job does nothing.
        if (jobQueue.remove(job.id)) {
            pausedJobs.add(job.id)
            runWithGlContext { jobs[job.id].pause() }
        }
    }

    @AnyThread
    override fun pauseRendering() {
        stopped = true
    }

    @AnyThread
    override fun resumeRendering() {
        stopped = false
    }

    @AnyThread
    override fun resumeJob(job: RenderJob): Unit = queueLock.withLock {
        // Only paused jobs can be resumed. The job is re-added at the end of the queue.
        if (pausedJobs.remove(job.id)) {
            jobQueue.add(job.id)
            // Like addNewJob, as the queue may have gone idle meanwhile.
            renderThread.create()
            runWithGlContext { jobs[job.id].resume() }
            checkWorkerLoop()
        }
    }

    @AnyThread
    override fun cancelJob(job: RenderJob) {
        // The job is cancelled on the GL thread.
        val jobInternal = queueLock.withLock {
            // The job is captured before removal so it can be cancelled later on the GL thread,
            // outside the lock.
            val ret: JobImp = jobs[job.id]
            jobs.remove(job.id)
            jobQueue.remove(job.id)
            pausedJobs.remove(job.id)
            ret
        }

        runWithGlContext {
            jobInternal.cancel()
        }

        onJobListChanged(renderJobs)
    }

    @AnyThread
    override fun cancelAll(): Unit = queueLock.withLock {
        // The jobs are copied, as the map is cleared before the block runs on the GL thread.
        val cancelledJobs = jobs.clone()
        runWithGlContext {
            for (i in 0 until cancelledJobs.size()) {
                cancelledJobs.valueAt(i).cancel()
            }
        }

        jobs.clear()
        jobQueue.clear()
        pausedJobs.clear()

        onJobListChanged(renderJobs)
    }

    override fun release() = throw UnsupportedOperationException()

    /**
     * Check if the queue is stopped.
     *
     * @see pauseRendering
     * @see resumeRendering
     * @see release
     */
    override fun isPaused(): Boolean = stopped

    @JvmSynthetic
    private val nextSend = AtomicBoolean(false)

    @JvmSynthetic
    private val workerLoop = Runnable { loopUntilItsDone() }

    @JvmSynthetic
    private val workerLoopIsRunning = AtomicBoolean(false)

    @JvmSynthetic
    private fun checkWorkerLoop() {
        // Only one caller can flip the flag, so at most one worker loop chain runs at a time.
        if (workerLoopIsRunning.compareAndSet(false, true)) {
            renderThread.acquire()
            renderThread.value.queueEvent(workerLoop)
        }
    }

    @JvmSynthetic
    private fun runWithGlContext(block: () -> Unit): Boolean {
        // Without a valid GL thread the block is dropped and never runs.
        val glThread = renderThread.getIfExistsAndValid() ?: return false

        glThread.queueEvent(block)

        return true
    }

    @JvmSynthetic
    private fun loopUntilItsDone() {

        // This is cleared before working so that a resume during doWork can queue another run of
        // the loop.
        nextSend.set(false)

        keepDeviceAwake()

        val nextJobFreeToWork = doWork()

        // This runs under queueLock so that addNewJob, which also holds it, sees either a loop
        // that will run again or a cleared running flag, and then starts a new loop. The queue is
        // looked at again, as a job may have been added since doWork let go of the lock.
        queueLock.withLock {
            if (nextJobFreeToWork || jobQueue.firstOrNull() != null) {
                // While stopped, the loop is not queued again. The stopped setter queues it on
                // resume.
                if (!stopped && nextSend.compareAndSet(false, true)) {
                    renderThread.getIfExistsAndValid()?.queueEvent(workerLoop)
                }
            } else {
                // Clearing the flag lets the next checkWorkerLoop start a fresh loop.
                workerLoopIsRunning.set(false)
                renderThread.destroy()
                // Last, so that a job added from onDone starts a new loop and render thread.
                onDone()
            }
        }
    }

    @JvmSynthetic
    private fun keepDeviceAwake() {
        // The lock is reference counted, so when it is already held the new timed acquire is
        // balanced by one release. The count stays at one and each loop run pushes the timeout out
        // to a fresh 10000 ms.
        val wasHeld = wakeLock.isHeld
        val aliveTime = 10000L
        wakeLock.acquire(aliveTime)
        if (wasHeld) wakeLock.release()
    }

    @JvmSynthetic
    @WorkerThread
    private fun doWork(): Boolean {

        val job = queueLock.withLock {
            // An empty queue returns false, which ends the loop and releases the render thread.
            val currentJobId = jobQueue.firstOrNull() ?: return false
            jobs[currentJobId] ?: return false
        }

        try {
            val stillWorkToDo = job.doAChunkOfWork()

            if (stillWorkToDo) {
                onJobProgressChanged(job)
            } else {
                queueLock.withLock {
                    jobs.remove(job.id)
                    jobQueue.remove(job.id)
                    pausedJobs.remove(job.id)
                    onJobDone(job)
                    onJobListChanged(renderJobs)
                    // Only jobQueue counts here. Paused jobs do not keep the loop alive.
                    return jobQueue.firstOrNull() != null
                }
            }

            return true
        } catch (throwable: Throwable) {
            // A throwing chunk is reported first, then the job is removed from all lists.
            onJobError(job, throwable)
            cancelJob(job)
        }

        // As after a finished job, the loop goes on while jobs are queued.
        return queueLock.withLock { jobQueue.firstOrNull() != null }
    }
}
