/*
 * Exposes a queued job's id, its fractional progress and whether it is paused.
 */
package ly.img.android.pesdk.backend.operator.headless

/**
 * A document queued for rendering.
 */
interface RenderJob {
    val id: Int

    /** Rendered chunks / chunk count. */
    val progress: Float

    val isPaused: Boolean
}
