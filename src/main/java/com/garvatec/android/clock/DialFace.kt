/*
 * Paints a clock dial. The face bitmap holds the background fill and a ring of dots, and the other
 * overrides draw the border, a centre label or image, an AM/PM line, numerals and diamond-shaped
 * hands. All sizes scale from specs.size. detailThreshold is both the numeral text size and a
 * switch: when it clamps to minNumeralSize, drawDial shows no label and drawExtras draws numerals
 * only for detailed dials. Each drawing method builds its own Paint objects, so no paint state
 * carries between calls.
 */
package com.garvatec.android.clock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import com.garvatec.android.R
import name.raltelio.common.BitmapUtility
import kotlin.math.max

class DialFace(context: Context, specs: ClockSpecs) : BaseClockGraphics(context, specs) {
    private val minNumeralSize = 8f * specs.displayMetrics.density

    /**
     * Initializers run in declaration order, so these values are set before dialRadius,
     * dotRingRadius and numeralRadius below are computed. numeralRadius reads detailThreshold and
     * would not see this value if the block moved after it.
     */
    init {
        drawOrder = 1
        faceRadius = 0.06f * specs.size
        hourHandLength = 0.04f * specs.size
        handRadius = 0.45f * specs.size
        minuteHandLength = 0.75f * specs.size
        // Text size is clamped to 8..32 dp. With size 100 and density 2, 0.16 × 100 = 16, which is
        // the 16 px minimum, so the label and the 3/9/12 numerals are dropped. With size 200 it is
        // 32 and both appear.
        detailThreshold = (0.16f * specs.size).coerceAtLeast(minNumeralSize)
                .coerceAtMost(32f * specs.displayMetrics.density)
    }

    private val shadowAlpha = 32
    private val shadowRadius = 0.01f * specs.size
    private val dotRadius = 0.02f * specs.size
    /**
     * The border is 0.6 of the dot radius and at least 1 px. With size 100, dotRadius is 2 and the
     * border 1.2, giving dialRadius 98.8, a dot ring at 92.8 and, with detailThreshold 16, a
     * numeral ring at 80.
     */
    private val borderWidth = if (specs.hasBorder) (0.6f * dotRadius).coerceAtLeast(1f) else 0f

    /**
     * Radius of the dial circle, inside the border.
     */
    private val dialRadius = specs.size - borderWidth

    /**
     * Radius from center to dot ring.
     */
    private val dotRingRadius = dialRadius.toDouble() - dotRadius * 3.0

    /**
     * Radius from center to numeral ring, where numerals are positioned BELOW their nominal
     * center point.
     */
    private val numeralRadius = dotRingRadius - 0.8 * detailThreshold

    private val oliveShadow: Int = 0x7f000000

    /**
     * Builds a six-sided hand around the canvas origin and rotates it by angle degrees. It has a
     * tip at -length, side corners at ±length on the x axis, rear corners pulled in by halfWidth
     * at y = backEnd, and a tail at length + backEnd. The filled body then gets black overlays on
     * its right and left halves, whose alphas move in opposite directions as the angle changes.
     */
    private fun drawHand(canvas: Canvas, angle: Float, length: Float,
                                 backEnd: Float) {
        val handPath = Path()
        val halfWidth = length * 0.4f
        val handPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        handPaint.color = secondaryColor
        handPaint.style = Paint.Style.FILL
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.style = Paint.Style.FILL_AND_STROKE
        shadowPaint.strokeWidth = 0.5f
        shadowPaint.color = Color.BLACK
        // The angle is shifted by 135 degrees. At angle 135 this is 0, giving a shadow offset of
        // (0, -shadowRadius) and alpha 32 on both halves. At angle 225 it is 90 degrees, giving
        // right-half alpha 0 and left-half alpha 64.
        val movementDirection = Math.toRadians(angle - 135.0)
        val dx = -Math.sin(movementDirection).toFloat()
        val dy = -Math.cos(movementDirection).toFloat()
        handPaint.setShadowLayer(shadowRadius, shadowRadius * dx, shadowRadius * dy, oliveShadow)
        canvas.save()
        canvas.rotate(angle)
        handPath.reset()
        handPath.moveTo(0f, -length)
        handPath.lineTo(length, 0f)
        handPath.lineTo(length - halfWidth, backEnd)
        handPath.lineTo(0f, length + backEnd)
        handPath.lineTo(-length + halfWidth, backEnd)
        handPath.lineTo(-length, 0f)
        handPath.close()
        canvas.drawPath(handPath, handPaint)
        // The right half reuses the tip, right corner, right rear corner and tail, with alpha 32 ×
        // (1 − sin(movementDirection)), which stays within 0..64. The left half below mirrors it
        // with 32 × (1 + sin).
        handPath.reset()
        handPath.moveTo(0f, -length)
        handPath.lineTo(length, 0f)
        handPath.lineTo(length - halfWidth, backEnd)
        handPath.lineTo(0f, length + backEnd)
        handPath.close()
        shadowPaint.alpha = (shadowAlpha * (1 + Math.sin(movementDirection + Math.PI))).toInt()
        canvas.drawPath(handPath, shadowPaint)
        handPath.reset()
        handPath.moveTo(0f, -length)
        handPath.lineTo(-length, 0f)
        handPath.lineTo(-length + halfWidth, backEnd)
        handPath.lineTo(0f, length + backEnd)
        handPath.close()
        shadowPaint.alpha = (shadowAlpha * (1 + Math.sin(movementDirection))).toInt()
        canvas.drawPath(handPath, shadowPaint)
        canvas.restore()
    }

    /**
     * Returns a new paint on every call. Its text size is detailThreshold and it is
     * centre-aligned, so the x passed to drawText marks the middle of the text.
     */
    private fun createTextPaint(): TextPaint {
        val paint = TextPaint()
        paint.isAntiAlias = !specs.isLowQuality
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 0f
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        paint.isFilterBitmap = false
        paint.isSubpixelText = true
        paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius,
                oliveShadow)
        paint.color = secondaryColor
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = detailThreshold
        return paint
    }

    /**
     * Spaces the dots evenly on dotRingRadius: 16 for detailed dials, otherwise specs.tickCount,
     * so 12 ticks sit 30 degrees apart.
     */
    private fun drawDots(canvas: Canvas) {
        val dotSize = dotRadius
        val dotPaint = Paint()
        dotPaint.isAntiAlias = !specs.isLowQuality
        dotPaint.style = Paint.Style.FILL_AND_STROKE
        dotPaint.strokeWidth = 0f
        dotPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        dotPaint.color = secondaryColor
        dotPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, oliveShadow)
        val dotCount = (if (specs.isDetailed) 16 else specs.tickCount).toFloat()
        var i = 0f
        while (i < dotCount) {
            val dotAngle = (i * 2f * Math.PI.toFloat() / dotCount).toDouble()
            val dotY = specs.getY(dotAngle, dotRingRadius)
            // On views wider than tall, a dot whose lower edge would pass specs.height is skipped;
            // taller or square views draw every dot.
            if (specs.height >= specs.width || dotY + dotSize <= specs.height) {
                canvas.drawCircle(specs.getX(dotAngle, dotRingRadius), dotY, dotSize,
                        dotPaint)
            }
            i++
        }
    }

    /**
     * The stroke is centred on the path, so a radius of size − borderWidth / 2 puts the border's
     * outer edge at specs.size and its inner edge at dialRadius.
     */
    override fun drawBackground(canvas: Canvas) {
        if (specs.hasBorder) {
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.color = secondaryColor
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = borderWidth
            borderPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, oliveShadow)
            canvas.drawCircle(specs.centerX, specs.centerY, specs.size - borderWidth / 2, borderPaint)
        }
    }

    /**
     * Picks at most one label, in priority order: the formatted time, a non-empty custom label,
     * then "6". It picks one only when detailThreshold was not clamped to minNumeralSize.
     */
    override fun drawDial(canvas: Canvas) {
        var label: CharSequence? = null
        if (detailThreshold != minNumeralSize) {
            if (specs.showTime) {
                label = formatTime(context, specs.dateTime)
            } else if (!TextUtils.isEmpty(specs.customLabel)) {
                label = specs.customLabel
            } else if (specs.showSixLabel) {
                label = "6"
            }
        }
        // A null or one-character label sits half the dial radius below centre and a longer one
        // 0.6 of it. The face bitmap uses the same offset and is skipped only when a time label is
        // shown.
        val labelY = if (label?.length ?: 0 < 2) dialRadius * 0.5f else dialRadius * 0.6f
        if (TextUtils.isEmpty(label) || !specs.showTime) {
            val faceBitmap = specs.faceBitmap
            if (faceBitmap != null) {
                val sourceRectangle = Rect(0, 0, faceBitmap.width, faceBitmap.height)
                // The bitmap is scaled into a square 3 × detailThreshold wide, centred on
                // (centerX, centerY + labelY); with detailThreshold 32 that is 96 px.
                val radius = detailThreshold * 1.5f
                val destRectangle = RectF(specs.centerX - radius,
                        specs.centerY + labelY - radius,
                        specs.centerX + radius,
                        specs.centerY + labelY + radius)
                val smoothedOutlinePaint = Paint(Paint.FILTER_BITMAP_FLAG)
                canvas.drawBitmap(faceBitmap, sourceRectangle, destRectangle, smoothedOutlinePaint)
            }
        }
        if (!TextUtils.isEmpty(label)) {
            val labelPaint = createTextPaint()
            if (!specs.isRectangular) {
                // On round dials, labels of five or more characters follow an arc of radius
                // numeralRadius + 0.3 × detailThreshold. Other labels are drawn straight, with
                // their baseline numeralRadius below centre.
                if (label!!.length >= 5) {
                    val curveRadius = numeralRadius.toFloat() + detailThreshold * 0.3f
                    val curveRectangle = RectF(specs.centerX - curveRadius,
                            specs.centerY - curveRadius,
                            specs.centerX + curveRadius,
                            specs.centerY + curveRadius)
                    val curve = Path()
                    // Start angle -180 is the left edge, and the negative sweep runs through the
                    // bottom to the right edge, so the text follows the lower half of the circle.
                    curve.addArc(curveRectangle,
                            180f - 360f,
                            -180f)
                    canvas.drawTextOnPath(label.toString(), curve, 0f, 0f, labelPaint)
                } else {
                    canvas.drawText(label.toString(),
                            specs.centerX,
                            specs.centerY + numeralRadius.toFloat(), labelPaint)
                }
            } else {
                canvas.drawText(label.toString(),
                        specs.centerX,
                        specs.centerY + numeralRadius.toFloat(), labelPaint)
            }
        }
        // Only 12-tick dials show AM or PM, chosen by hourOfDay < 12 and drawn half the dial
        // radius above centre.
        if (specs.tickCount == 12) {
            val dateTimePaint = createTextPaint()
            canvas.drawText(if (specs.dateTime.hourOfDay < 12)
                resources.getString(R.string.am)
            else
                resources.getString(R.string.pm),
                    specs.centerX,
                    specs.centerY - dialRadius * 0.5f,
                    dateTimePaint)
        }
    }

    /**
     * numberOffset lowers each baseline by 0.35 of the text size, so numerals sit around their
     * ring point instead of resting on it.
     */
    override fun drawExtras(canvas: Canvas) {
        val textPaint = createTextPaint()
        val numberOffset = detailThreshold * 0.35f
        // Detailed dials draw the eight labels entries at 45-degree steps. Odd entries are turned
        // about their anchor: +45 degrees for 1 and 5, -45 for 3 and 7.
        if (specs.isDetailed) {
            val count = 8
            for (i in 0 until count) {
                val angle = (i * 2f * Math.PI.toFloat() / count.toFloat()).toDouble()
                val x = specs.getX(angle, numeralRadius)
                val y = specs.getY(angle, numeralRadius)
                canvas.save()
                if (i % 2 == 1) {
                    val rotation =
                            if (i == 1 || i == 5)
                                45f
                            else
                                -45f
                    canvas.rotate(rotation, x, y)
                }
                canvas.drawText(labels[i], x, y + numberOffset, textPaint)
                canvas.restore()
            }
        } else if (detailThreshold > minNumeralSize) {
            // Otherwise only 3, 9 and 12 are drawn, at number × 30 degrees; 12 gives a full turn,
            // the same point as angle 0.
            val numbers = intArrayOf(3, 9, 12)
            for (number in numbers) {
                val angle = (number * 2f * Math.PI.toFloat() / 12f).toDouble()
                val x = specs.getX(angle, numeralRadius)
                val y = specs.getY(angle, numeralRadius)
                canvas.drawText(number.toString(), x, y + numberOffset, textPaint)
            }
        }
    }

    override fun updatePaths(tickLength: Float) {
        // Nothing to do here
    }

    override fun drawLabels(canvas: Canvas, fontSize: Int) {
        // nothing to do on face
    }

    /**
     * The bitmap is square with the larger view side. The olive fill covers the whole square on
     * rectangular faces and a circle of radius specs.size otherwise, and the dot ring is drawn
     * over it.
     */
    override fun createFaceBitmap(): Bitmap {
        val size = max(specs.width, specs.height)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        BitmapUtility.setDensity(bitmap, specs.displayMetrics.densityDpi)
        val canvas = Canvas(bitmap)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (specs.showBackground && !specs.isTransparent) {
            backgroundPaint.color = ResourcesCompat.getColor(resources, R.color.olive, null)
            if (specs.isRectangular) {
                canvas.drawRect(Rect(0, 0, size, size), backgroundPaint)
            } else {
                canvas.drawCircle(specs.centerX, specs.centerY, specs.size.toFloat(), backgroundPaint)
            }
        }
        drawDots(canvas)
        return bitmap
    }

    /**
     * With size 100 this passes length 6 and backEnd 45, putting the tail at 51.
     */
    override fun drawHourHand(canvas: Canvas, angle: Float) {
        drawHand(canvas, angle, faceRadius, handRadius)
    }

    /**
     * With size 100 this passes length 4 and backEnd 75, so this hand is narrower than the one
     * above and reaches 79.
     */
    override fun drawMinuteHand(canvas: Canvas, angle: Float) {
        drawHand(canvas, angle, hourHandLength, minuteHandLength)
    }
}
