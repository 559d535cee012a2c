/*
 * Tracks one document's rendering. doAChunkOfWork renders the next chunk, counts it and updates
 * progress, while pause, resume and cancel only set flags. The cancel flag is checked before every
 * chunk.
 */
package ly.img.android.pesdk.backend.operator.headless

import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

internal class JobImp(override val id: Int, private val document: IDocumentSettings) : RenderJob {
    private var renderedChunks = 0

    @Volatile
    private var cancelled = false

    @Volatile
    override var progress: Float = 0f
        private set

    @Volatile
    override var isPaused: Boolean = false
        private set

    /**
     * Renders the next chunk of the document.
     *
     * @return true while chunks remain.
     */
    @WorkerThread
    fun doAChunkOfWork(): Boolean {
        val chunkCount = document.chunkCount
        // A document with zero chunks returns false here, so progress never divides by zero.
        if (cancelled || renderedChunks >= chunkCount) return false
        document.renderChunk(renderedChunks)
        renderedChunks++
        progress = renderedChunks.toFloat() / chunkCount
        return renderedChunks < chunkCount
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun cancel() {
        cancelled = true
    }
}
