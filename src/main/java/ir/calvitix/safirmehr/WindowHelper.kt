package ir.calvitix.safirmehr

import android.view.Window
import android.view.WindowInsetsController

/**
 * Immersive full-screen helpers for API 30 and later.
 */
object WindowHelper {
    /**
     * Content is laid out edge to edge, under the system bars.
     */
    fun disableDecorFitsSystemWindows(window: Window) {
        window.setDecorFitsSystemWindows(false)
    }

    /**
     * Bars hidden by immersive mode come back only transiently, on a swipe from the edge.
     */
    fun applyInsetsController(insetsController: WindowInsetsController) {
        insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
