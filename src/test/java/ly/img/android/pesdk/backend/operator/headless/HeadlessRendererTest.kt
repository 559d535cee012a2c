/*
 * Drives HeadlessRenderer through the shared queue and checks which chunks ran and in what order
 * the callbacks fired. A Document can run a hook before each chunk. gate is one such hook: it
 * parks a chunk until the test opens it, so jobs can be added, paused or cancelled at a known
 * point. Each onJobDone releases finished, so a test can wait for n completed jobs.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.os.PowerManager
import java.util.Collections.synchronizedList
import java.util.Collections.synchronizedSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager

/** The queue is one instance for the whole run: each test leaves it empty and idle. */
@RunWith(RobolectricTestRunner::class)
class HeadlessRendererTest {
    companion object {
        // The queue makes its wake lock once, on the first chunk of the run.
        private var wakeLock: PowerManager.WakeLock? = null
    }

    /**
     * Callback log, written from the render thread and read by the test thread, so it is
     * synchronized.
     */
    private val events = synchronizedList(mutableListOf<String>())
    private val chunks = synchronizedList(mutableListOf<String>())
    private val renderThreads = synchronizedSet(mutableSetOf<Thread>())
    private val renderers = mutableListOf<HeadlessRenderer>()
    /**
     * One permit for each onJobDone from any renderer.
     */
    private val finished = Semaphore(0)
    /**
     * Counted down by the first chunk that reaches gate, which tells the test that this chunk is
     * in progress.
     */
    private val reached = CountDownLatch(1)
    private val opened = CountDownLatch(1)

    /**
     * before runs ahead of recording the chunk, so a hook that throws leaves the chunk out of
     * chunks, and a hook that blocks holds the render thread in the middle of the chunk.
     */
    private inner class Document(val name: String, override val chunkCount: Int, val before: (Int) -> Unit = {}) :
        IDocumentSettings {
        override fun renderChunk(index: Int) {
            // Recorded from inside the chunk, so awaitIdle joins exactly the threads that
            // rendered.
            renderThreads += Thread.currentThread()
            wakeLock = wakeLock ?: ShadowPowerManager.getLatestWakeLock()
            before(index)
            // The " awake?" suffix appears whenever the lock is not held, so every expected chunk
            // list also checks that the wake lock was held.
            chunks += if (wakeLock?.isHeld == true) "$name$index" else "$name$index awake?"
        }
    }

    /** Holds the chunk until the test opens the gate. */
    private fun gate() {
        // reached counts only once, and after opened every later gate passes at once.
        reached.countDown()
        opened.await(5, SECONDS)
    }

    private fun renderer(name: String = "") = HeadlessRenderer().also { renderer ->
        renderers += renderer
        renderer.onJobProgressChanged = { events += "${name}progress ${it.id} ${it.progress}" }
        renderer.onJobDone = {
            events += "${name}done ${it.id}"
            finished.release()
        }
        // Logs the ids read under the list lock, for example "list [1, 2]".
        renderer.onJobListChanged = { events += "${name}list ${it.read { list -> list.map { job -> job.id } }}" }
        renderer.onDone = { events += "${name}onDone" }
    }

    /** The render threads end once the queue runs dry. */
    private fun awaitIdle() = renderThreads.toList().forEach {
        // Fails if a thread outlives five seconds, which would mean the queue still had work.
        it.join(5000)
        assertFalse(it.isAlive)
    }

    @Before
    fun initSdk() = IMGLY.initSDK(RuntimeEnvironment.getApplication())

    @After
    fun releaseRenderers() {
        // Release first so this test's callbacks stop, then wait until no render thread is left
        // running.
        renderers.forEach { it.release() }
        awaitIdle()
    }

    @Test
    fun rendersDocumentsChunkByChunkInOrderAddedAndReports() {
        val renderer = renderer()
        // The gate holds a0 until b is added, so "list [a, b]" comes before a's progress.
        val a = renderer.addNewJob(Document("a", 2) { gate() })
        val b = renderer.addNewJob(Document("b", 2))
        opened.countDown()

        assertTrue(finished.tryAcquire(2, 5, SECONDS))
        // Lets the "list []" and onDone that follow the last done be logged before the comparison.
        awaitIdle()
        assertEquals(listOf("a0", "a1", "b0", "b1"), chunks)
        // Only the first chunk reports progress (1 / 2 = 0.5); a job's last chunk reports done
        // instead, and then the shorter list.
        assertEquals(
            listOf(
                "list [${a.id}]", "list [${a.id}, ${b.id}]", "progress ${a.id} 0.5", "done ${a.id}",
                "list [${b.id}]", "progress ${b.id} 0.5", "done ${b.id}", "list []", "onDone"
            ),
            events
        )
    }

    @Test
    fun jobAddedWhileTheLastJobFinishesIsStillRendered() {
        val renderer = renderer()
        // Overrides the logging callback. After a's only chunk, it starts an adder and spins until
        // the adder is waiting, so b's add is pending while a finishes.
        renderer.onJobDone = {
            // The render thread holds the queue lock here, so the adding thread waits for it.
            if (chunks.size == 1) thread { renderer.addNewJob(Document("b", 1)) }.let { adder ->
                while (adder.state != Thread.State.WAITING) Thread.yield()
            }
            finished.release()
        }
        renderer.addNewJob(Document("a", 1))

        // Two permits: one for a's done and one for b's.
        assertTrue(finished.tryAcquire(2, 5, SECONDS))
        assertEquals(listOf("a0", "b0"), chunks)
    }

    @Test
    fun jobListHoldsTheJobsNotYetDoneInOrderAdded() {
        val renderer = renderer()
        // a is held at its gate, so neither job is done when the list is read.
        val a = renderer.addNewJob(Document("a", 1) { gate() })
        val b = renderer.addNewJob(Document("b", 1))

        // Holds the same objects addNewJob returned, in the order they were added.
        assertEquals(listOf(a, b), renderer.getJobs().read { it.toList() })
        opened.countDown()
        assertTrue(finished.tryAcquire(2, 5, SECONDS))
        awaitIdle()
        assertEquals(0, renderer.getJobs().read { it.size })
    }

    @Test
    fun pausedJobStopsWhileOthersGoOnAndFinishesWhenResumedAfterTheQueueWentIdle() {
        val renderer = renderer()
        val a = renderer.addNewJob(Document("a", 2) { gate() })
        val b = renderer.addNewJob(Document("b", 1))
        // a0 is now held at the gate.
        assertTrue(reached.await(5, SECONDS))

        // Pausing an already paused job leaves it paused.
        renderer.pauseJob(a)
        renderer.pauseJob(a)
        // Resuming b, which was never paused, changes nothing.
        renderer.resumeJob(b)
        opened.countDown()
        // Only b's done arrives, because paused a is skipped.
        assertTrue(finished.tryAcquire(5, SECONDS))
        // The render thread ends even though paused a is still queued.
        awaitIdle()
        assertTrue(a.isPaused)
        assertEquals(listOf("a0", "b0"), chunks)

        // Resuming after idle starts rendering again; a1 passes its gate at once.
        renderer.resumeJob(a)
        assertTrue(finished.tryAcquire(5, SECONDS))
        awaitIdle()
        assertFalse(a.isPaused)
        assertEquals(listOf("a0", "b0", "a1"), chunks)
    }

    @Test
    fun pausedRenderingStopsAfterTheChunkInProgressAndGoesOnWhenResumed() {
        val renderer = renderer()
        // reached now signals that chunk 0 was rendered and reported.
        renderer.onJobProgressChanged = { reached.countDown() }
        // Pauses from inside chunk 0, which still completes.
        renderer.addNewJob(Document("a", 2) { if (it == 0) renderer.pauseRendering() })

        assertTrue(reached.await(5, SECONDS))
        assertTrue(renderer.isPaused())
        // No done within 300 ms means a1 did not start while rendering was paused.
        assertFalse(finished.tryAcquire(300, MILLISECONDS))
        assertEquals(listOf("a0"), chunks)

        renderer.resumeRendering()
        assertFalse(renderer.isPaused())
        assertTrue(finished.tryAcquire(5, SECONDS))
        assertEquals(listOf("a0", "a1"), chunks)
    }

    @Test
    fun cancelledJobsLeaveListAndQueueAndNeverReportDone() {
        val renderer = renderer()
        val a = renderer.addNewJob(Document("a", 2) { gate() })
        val b = renderer.addNewJob(Document("b", 1))
        val c = renderer.addNewJob(Document("c", 1))
        assertTrue(reached.await(5, SECONDS))

        // b, then a and c, are cancelled while a0 is held at its gate.
        renderer.cancelJob(b)
        renderer.cancelAll()
        opened.countDown()

        // Waits until the render thread has ended, so the direct call below cannot overlap a
        // queued render.
        awaitIdle()
        // A cancelled job renders no further chunk.
        (a as JobImp).doAChunkOfWork()
        assertEquals(listOf("a0"), chunks)
        // drop(3) skips the three add events. The removals come first, a0's progress still
        // arrives, and no job reports done.
        assertEquals(listOf("list [${a.id}, ${c.id}]", "list []", "progress ${a.id} 0.5", "onDone"), events.drop(3))
    }

    @Test
    fun failingDocumentIsReportedAndRemovedAndTheNextOneStillRenders() {
        val renderer = renderer()
        val failure = IllegalStateException()
        // Logs whether the reported throwable is the very object the document threw.
        renderer.onJobError = { job, throwable -> events += "error ${job.id} ${throwable === failure}" }
        // b1 throws in before, so it never reaches chunks.
        val b = renderer.addNewJob(Document("b", 2) { if (it == 0) gate() else throw failure })
        val c = renderer.addNewJob(Document("c", 1))
        opened.countDown()

        assertTrue(finished.tryAcquire(5, SECONDS))
        awaitIdle()
        assertEquals(listOf("b0", "c0"), chunks)
        // drop(2) skips the add events. The error comes before b leaves the list, and c still
        // renders.
        assertEquals(
            listOf("progress ${b.id} 0.5", "error ${b.id} true", "list [${c.id}]", "done ${c.id}", "list []", "onDone"),
            events.drop(2)
        )
    }

    @Test
    fun everyRegisteredRendererGetsTheCallbacksUntilReleased() {
        val released = renderer("released:")
        val first = renderer("1:")
        renderer("2:")
        // Released before any job exists, so it must log nothing.
        released.release()

        val job = first.addNewJob(Document("a", 1)).id

        // Two permits, because both remaining renderers' onJobDone fire for the single job.
        assertTrue(finished.tryAcquire(2, 5, SECONDS))
        awaitIdle()
        // Each callback reaches every registered renderer, in registration order, before the next
        // callback fires.
        assertEquals(
            listOf(
                "1:list [$job]", "2:list [$job]", "1:done $job", "2:done $job",
                "1:list []", "2:list []", "1:onDone", "2:onDone"
            ),
            events
        )
    }
}
