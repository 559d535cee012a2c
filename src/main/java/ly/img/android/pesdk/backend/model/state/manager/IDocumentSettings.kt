/*
 * Describes a document as a number of chunks, each rendered by index through renderChunk.
 */
package ly.img.android.pesdk.backend.model.state.manager

/**
 * The document the app hands to the queue. It renders itself, chunk by chunk, on the render thread.
 */
interface IDocumentSettings {
    val chunkCount: Int

    fun renderChunk(index: Int)
}
