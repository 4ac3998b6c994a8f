package common.app.core.util

import android.util.Size
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 选择最适合预览视图的相机尺寸
 */
object PreviewSizeChooser {
    /**
     * Camera sizes are landscape, so long and short sides are compared: the closest aspect ratio
     * wins, then the closest area.
     */
    fun choose(sizes: Array<Size>, viewSize: Size): Size {
        // Comparing the long side over the short side makes the view's orientation irrelevant.
        val viewLong = max(viewSize.width, viewSize.height).toDouble()
        val viewShort = min(viewSize.width, viewSize.height).toDouble()
        // Example: a 1080x1920 view (ratio 1.78) with sizes 640x480 (1.33) and 1920x1080 (1.78)
        // gives 1920x1080. An empty array gives 1080x1920.
        return sizes.minWithOrNull(compareBy<Size>(
            { abs(max(it.width, it.height).toDouble() / min(it.width, it.height) - viewLong / viewShort) },
            { abs(it.width.toDouble() * it.height - viewLong * viewShort) }
        )) ?: Size(1080, 1920)
    }
}
