/*
 * Captures a handwritten signature. Touch events collect each stroke as a list of view-coordinate
 * points. When a stroke ends, it is smoothed into quadratic curves and painted onto an off-screen
 * bitmap; onDraw shows that bitmap and then draws the stroke still in progress on top. Finished
 * strokes are kept in pointsArray next to viewSizes, which holds the running bounding box after
 * each stroke, so the two lists grow and shrink together. A resize rescales and replays the stored
 * points, stepBack replays all but the last stroke, and getCropBitmap redraws every stroke scaled
 * and centred into a bitmap of the requested size.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.ixnetia.sts.util.StsLogUtil

class StsSignView : View {

    /**
     * Set by the first move event, so a tap without movement leaves it false; only clear resets
     * it.
     */
    private var isTouch = false

    /**
     * Fill colour of the bitmap; 0 is fully transparent.
     */
    private var imgBackgroundColor: Int = 0
    /**
     * Logical width for a 1080-pixel-wide view; paint.strokeWidth holds the width scaled to the
     * real view.
     */
    private var paintStrokeWidth = standardPaintStrokeWidth
    private var paintColor = Color.BLACK

    private val paint: Paint by lazy { Paint() }
    private var posX = 0f
    private var posY = 0f
    /**
     * Created on each down event and rebuilt from points whenever the current stroke is drawn.
     */
    private var path: Path? = null
    /**
     * Draws into bitmap; stays null until onSizeChanged, so drawing calls through it do nothing
     * before then.
     */
    private var canvas: Canvas? = null
    private var bitmap: Bitmap? = null

    /**
     * One entry per finished stroke, indexed like pointsArray: the bounding box of all strokes up
     * to and including that one.
     */
    private val viewSizes = ArrayList<SignViewSize>()
    /**
     * Points of the current stroke; after touchUp the same list object is also the last entry of
     * pointsArray.
     */
    private var points = ArrayList<SignPoint>()
    private val pointsArray = ArrayList<ArrayList<SignPoint>>()

    /**
     * Running bounding box of accepted points across all strokes; -1 marks a side with no point
     * yet.
     */
    private var leftPoint = -1f
    private var rightPoint = -1f
    private var topPoint = -1f
    private var bottomPoint = -1f

    companion object {
        const val standardPaintStrokeWidth = 10f
        /**
         * Reference width for stroke scaling: with a view width of 540, strokeWidth 10 / (1080 /
         * 540) gives a 5-pixel pen.
         */
        private const val standardCanvasWidth = 1080f // 标准宽度
    }

    class SignViewSize  // 左、上为-1时表示无边界
        (
        var left: Float,
        var right: Float,
        var top: Float,
        var bottom: Float
    )

    class SignPoint (
        var x: Float,
        var y: Float
    )

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    // 更新边界
    private fun calculationBoundary(x: Float, y: Float) {
        // A point whose pen would reach past any edge is skipped for all four sides: with stroke
        // width 10 and view width 1080, only x from 5 to 1075 counts.
        if (x - paintStrokeWidth / 2 < 0 || x + paintStrokeWidth / 2 > width ||
            y - paintStrokeWidth / 2 < 0 || y + paintStrokeWidth / 2 > height
        )
            return

        // 左
        if (leftPoint == -1f || (x < leftPoint && x >= 0)) {
            leftPoint = x
        }
        // 右
        if (rightPoint == -1f || (x > rightPoint && x <= width))
            rightPoint = x
        // 上
        if (topPoint == -1f || (y < topPoint && y >= 0))
            topPoint = y
        // 下
        if (bottomPoint == -1f || (y > bottomPoint && y <= height))
            bottomPoint = y
    }

    private fun logI(info: String) {
        StsLogUtil.logI(context, "StsSignView: $info")
    }

    // 开始画线
    private fun touchDown(event: MotionEvent) {
        path = Path()
        posX = event.x
        posY = event.y

        calculationBoundary(posX, posY)

        // A new list rather than clear(), because the previous stroke's list is held by
        // pointsArray.
        points = ArrayList()
        points.add(SignPoint(posX, posY))
    }

    // 画线中
    private fun touchMove(event: MotionEvent) {
        isTouch = true

        val x = event.x
        val y = event.y

        calculationBoundary(x, y)

        posX = x
        posY = y

        points.add(SignPoint(x, y))
    }

    // 画完一条线
    private fun touchUp() {
        // 计算点的范围
        viewSizes.add(SignViewSize(leftPoint, rightPoint, topPoint, bottomPoint))

        // The box snapshot is stored even for an empty stroke, which keeps viewSizes and
        // pointsArray the same length.
        if (points.size > 0) {
            val path = this.path
            if (null != path) {
                path.apply {
                    this.reset()
                    var x0 = points[0].x
                    var y0 = points[0].y

                    // Each point is the control for a curve ending at the midpoint to the next
                    // point. For (0,0), (10,0), (20,10) this gives moveTo(0,0), quadTo(0,0,5,0)
                    // and quadTo(10,0,15,5), so the curve stops at the last midpoint.
                    this.moveTo(x0, y0)
                    for (i in 1 until points.size) {
                        val x1 = points[i].x
                        val y1 = points[i].y
                        this.quadTo(x0, y0, (x0 + x1) / 2f, (y0 + y1) / 2f)
                        x0 = points[i].x
                        y0 = points[i].y
                    }
                }
                // Only finished strokes reach the bitmap; the live stroke is drawn by onDraw
                // straight to the screen.
                canvas?.drawPath(path, paint)
            }
        }

        // 添加点位集
        pointsArray.add(points)
    }

    // 清除画板
    public fun clear() {
        // Resets all signature state, so isTouch reports false and getCropBitmap returns null
        // until a new stroke finishes.
        isTouch = false
        leftPoint = -1f
        rightPoint = -1f
        topPoint = -1f
        bottomPoint = -1f

        // The bitmap is made again at the current size, and canvas is pointed at it. canvas is
        // null until onSizeChanged has run, and then nothing is made or drawn here.
        if (width > 0 && height > 0) bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas?.setBitmap(bitmap)
        canvas?.drawColor(imgBackgroundColor) // 背景色
        canvas?.drawFilter =
            PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            ) // 抗锯齿
        // Clearing points as well stops onDraw from drawing the last stroke, whose list is the
        // same object.
        viewSizes.clear()
        pointsArray.clear()
        points.clear()

        invalidate()
    }

    public fun isTouch(): Boolean {
        return isTouch
    }

    /**
     * With positive sizes, redraws every stroke into a new cropWidth by cropHeight bitmap,
     * centring the signature box and shrinking it by a whole-number factor so it fits; it returns
     * null if no stroke has finished. With either size zero or negative, it returns the view's own
     * bitmap, which is null before the first layout.
     */
    public fun getCropBitmap(cropWidth: Int, cropHeight: Int): Bitmap?  {

        // 裁剪后的画布尺寸
        if (cropWidth > 0 && cropHeight > 0) {
            // 计算签字区域大小，未签字时无图可裁
            val size = viewSizes.lastOrNull() ?: return null

            // The last box covers every stroke because each entry is cumulative.
            val left = size.left
            val right = size.right
            val top = size.top
            val bottom = size.bottom

            // 签字范围
            val startX = (left - paintStrokeWidth / 2).toInt()
            val startY = (top - paintStrokeWidth / 2).toInt()
            // These locals shadow the view's width and height, which is why the view's own are
            // read as this.width below; the box grows by half a stroke on each side.
            val width = (right - left + paintStrokeWidth).toInt()
            val height = (bottom - top + paintStrokeWidth).toInt()

            logI("签字范围 ：width = $width ；height = $height")

            // 宽高倍增倍数
            var widthMultiple = 1
            var heightMultiple = 1

            // 计算宽度倍数
            if (width > cropWidth) {
                // Round-up division: a box width of 700 with cropWidth 300 gives 700 / 300 = 2
                // with remainder 100, so 3.
                widthMultiple = width / cropWidth
                if (width % cropWidth > 0)
                    widthMultiple++
            }
            // 计算高度倍数
            if (height > cropHeight) {
                heightMultiple = height / cropHeight
                if (height % cropHeight > 0)
                    heightMultiple++
            }

            // 取最大的那个倍数为最终倍数
            val multiple = if (widthMultiple >= heightMultiple)
                widthMultiple
            else heightMultiple

            logI("倍数 ：multipleWidth = $widthMultiple ；multipleHeight = $heightMultiple")

            // 确定画布最终扩展宽高
            val newWidth = multiple * cropWidth
            val newHeight = multiple * cropHeight

            // 计算宽度差值
            val w = newWidth.toFloat() - width
            // 计算高度差值
            val h = newHeight.toFloat() - height

            logI("宽高差值 ：w = $w ；h = $h")
            logI("扩大画布 ：width = $newWidth ；height = $newHeight")

            // The pen is scaled to the view width as elsewhere, then divided by multiple so lines
            // thin in proportion to the shrink; it is restored once the strokes are drawn.
            paint.strokeWidth = (paintStrokeWidth / (standardCanvasWidth / this.width)) / multiple

            val bitmap = Bitmap.createBitmap(
                cropWidth,
                cropHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(imgBackgroundColor) // 背景色
            canvas.drawFilter =
                PaintFlagsDrawFilter(
                    0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                ) // 抗锯齿

            // 遍历点位集(笔画集)
            pointsArray.forEach {
                it.also { pointList ->
                    val path = Path()

                    var x0 = 0f
                    var y0 = 0f

                    // 遍历路径点位集(一笔)
                    for (i in 0 until pointList.size) {
                        // A copy of each stored SignPoint is shifted, so the saved strokes keep
                        // their view coordinates for later redraws, stepBack and further crops.
                        SignPoint(it[i].x, it[i].y).apply {

                            // 每个点 减去偏移值
                            x =
                                x - startX + w / 2
                            y =
                                y - startY + h / 2

                            // TODO 如果直接复用p点，则因为每次修改的都是同一个x、y，导致生成的新path都是同一个点
                            x /= multiple
                            y /= multiple
                            // The first point only starts the path; later points use the same
                            // midpoint smoothing as touchUp.
                            if (i == 0) {
                                x0 = x
                                y0 = y
                                path.moveTo(x0, y0)
                                return@apply
                            }
                            path.quadTo(x0, y0, (x0 + x) / 2f, (y0 + y) / 2f)
                            x0 = x
                            y0 = y
                        }
                    }
                    canvas.drawPath(path, paint)
                }
            }
            // 恢复画笔粗细，继续签字时按原粗细绘制
            paint.strokeWidth = (paintStrokeWidth / (standardCanvasWidth / this.width))

            logI("最终生成 ：width = ${bitmap.width} ；height = ${bitmap.height}")
            return bitmap
        }
        return bitmap
    }

    /**
     * Called by each constructor; it sets only style and colour, because the stroke width needs
     * the view width and is set in onSizeChanged.
     */
    fun init() {
        logI(" ")
        logI("init()")
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE // 描边
        paint.color = paintColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bitmap holds the finished strokes. The current stroke is rebuilt from all its points
        // each frame, and after touchUp the last stroke is drawn again over its bitmap copy until
        // the next down event.
        bitmap?.apply {
            canvas.drawBitmap(this, 0f, 0f, paint)
        }
        // 每次移动都绘制，需要及时做出响应
        if (points.size > 0) {
            val path = this.path
            if (null != path) {
                path.apply {
                    this.reset()
                    var x0 = points[0].x
                    var y0 = points[0].y

                    this.moveTo(x0, y0)
                    for (i in 1 until points.size) {
                        val x1 = points[i].x
                        val y1 = points[i].y
                        this.quadTo(x0, y0, (x0 + x1) / 2f, (y0 + y1) / 2f)
                        x0 = points[i].x
                        y0 = points[i].y
                    }
                    canvas.drawPath(path, paint)
                }
            }
        }
    }

    /**
     * Rebuilds the bitmap at the new size. On a resize from a nonzero size, it also rescales every
     * stored point and box in place and replays the strokes, so later crops and undos work in the
     * new coordinates.
     */
    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        super.onSizeChanged(width, height, oldwidth, oldheight)
        logI(" ")
        logI("onSizeChanged()")
        logI("画笔直径 = ${paintStrokeWidth / (standardCanvasWidth / this.width)}")
        logI("width = $width")
        logI("height = $height")
        logI("oldWidth = $oldwidth")
        logI("oldHeight = $oldheight")
        logI("面板宽度 = ${this.width}")
        logI("面板高度 = ${this.height}")

        // 更新画笔粗细
        paint.strokeWidth = (paintStrokeWidth / (standardCanvasWidth / this.width))

        // The previous bitmap is discarded rather than scaled; strokes reappear only through the
        // replay below.
        bitmap =
            Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        canvas?.drawColor(imgBackgroundColor) // 背景色
        canvas?.drawFilter =
            PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            ) // 抗锯齿

        // 更新相应的点集、笔集
        if (oldwidth != 0 && oldheight != 0) {
            // 宽变化比例
            val widthRate = oldwidth / width.toFloat()
            // 高变化比例
            val heightRate = oldheight / height.toFloat()

            logI("宽度变化比例 = $widthRate")
            logI("高度变化比例 = $heightRate")
            // 遍历笔集
            for (i in 0 until pointsArray.size) {
                // Rates are old over new, so dividing maps to the new size: shrinking from 1080 to
                // 540 gives widthRate 2, and x 600 becomes 300. The box list is read at the same
                // index, relying on one box per stroke.
                viewSizes[i].also {
                    it.right = it.right / widthRate
                    it.left = it.left / widthRate
                    it.top = it.top / heightRate
                    it.bottom = it.bottom / heightRate
                }
                (pointsArray[i]).also { pointList ->
                    val p = Path()
                    var x0 = 0f
                    var y0 = 0f

                    // 遍历路径点位集(一笔)
                    // TODO 遍历过程中的正反坐标每次都会在需在 /= 前乘回来，又因为浮点类型的不精确运算会导致最终生成的bitmap有误差
                    for (k in 0 until pointList.size) {
                        pointList[k].also  {
                            // Points change in place, including the last stroke's list, which
                            // points may still reference.
                            it.x /= widthRate
                            it.y /= heightRate
                            if (k == 0) {
                                x0 = it.x
                                y0 = it.y
                                p.moveTo(x0, y0)
                                return@also
                            }

                            p.quadTo(x0, y0, (x0 + it.x) / 2f, (y0 + it.y) / 2f)
                            x0 = it.x
                            y0 = it.y
                        }
                    }
                    canvas?.drawPath(p, paint)
                }
            }
            // 更新边界
            if (viewSizes.size > 0) {
                // The running box restarts from the last rescaled entry, so strokes drawn after
                // the resize extend it in new coordinates.
                val size = viewSizes[viewSizes.size - 1]
                this.leftPoint = size.left
                this.rightPoint = size.right
                this.topPoint = size.top
                this.bottomPoint = size.bottom
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A cancelled gesture ends its stroke as an up does. Other actions, such as pointer
        // events, are ignored, yet the event is still consumed and the view redrawn.
        when (event.action) {
            // 按下
            MotionEvent.ACTION_DOWN -> {
                touchDown(event)
            }
            // 滑动
            MotionEvent.ACTION_MOVE -> {
                touchMove(event)
            }
            // 提起
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchUp()
            }
        }
        // Every event redraws, so the live stroke follows the finger; returning true keeps the
        // gesture's later events coming to this view.
        invalidate()
        return true
    }

    /**
     * Only fills made afterwards use the colour: those done by clear, onSizeChanged, stepBack and
     * getCropBitmap. The current bitmap keeps its old fill until then.
     */
    fun setImgBackgroundColor(color: Int) {
        // Any ARGB colour is taken; opaque colours such as Color.WHITE are negative Ints.
        imgBackgroundColor = color
    }

    /**
     * Colour is not stored per stroke, so the replays in stepBack, onSizeChanged and getCropBitmap
     * draw earlier strokes in the new colour too.
     */
    fun setPaintColor(color: Int) {
        paintColor = color
        paint.color = paintColor
    }

    /**
     * Non-positive widths are ignored. Before layout only the logical width is kept, and
     * onSizeChanged applies the scaling; strokes already on the bitmap keep their old thickness
     * until replayed.
     */
    fun setPaintStrokeWidth(strokeWidth: Float) {
        if (strokeWidth > 0) {
            paintStrokeWidth = strokeWidth
            if (this.width > 0)
                paint.strokeWidth = (paintStrokeWidth / (standardCanvasWidth / this.width))
        }
    }

    public fun stepBack() {
        // Two strokes are needed so an earlier box can be restored; with one or none, clearing
        // gives the same result.
        if (pointsArray.size > 1) {
            pointsArray.removeAt(pointsArray.size - 1)
            viewSizes.removeAt(viewSizes.size - 1)
            viewSizes[viewSizes.size - 1].apply {
                leftPoint = left
                rightPoint = right
                topPoint = top
                bottomPoint = bottom
            }
            // Painted pixels cannot be removed, so the bitmap is rebuilt and the remaining strokes
            // are replayed.
            bitmap =
                Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
            canvas?.setBitmap(bitmap)
            canvas?.drawColor(imgBackgroundColor) // 背景色
            canvas?.drawFilter =
                PaintFlagsDrawFilter(
                    0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                ) // 抗锯齿

            for (i in 0 until pointsArray.size) {
                (pointsArray.get(i)).also { pointList ->
                    val path = Path()
                    var x0 = 0f
                    var y0 = 0f

                    // 遍历路径点位集(一笔)
                    for (k in 0 until pointList.size) {
                        pointList[k].also {
                            if (k == 0) {
                                x0 = it.x
                                y0 = it.y
                                path.moveTo(x0, y0)
                                return@also
                            }
                            path.quadTo(x0, y0, (x0 + it.x) / 2f, (y0 + it.y) / 2f)
                            x0 = it.x
                            y0 = it.y

                        }
                    }
                    canvas?.drawPath(path, paint)
                }
            }
            // After touchUp, points is the list just removed, so clearing it stops onDraw from
            // drawing the undone stroke.
            points.clear()
            invalidate()
        } else {
            this.clear()
        }
    }
}
