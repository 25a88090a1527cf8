/*
 * Renders a clock face whose rings, hands and labels are sized from specs.radius and
 * detailThreshold. The constructor shrinks specs.radius to leave a shadow margin and derives every
 * ring radius from it. createFaceBitmap paints an offscreen face: a background, colored sectors
 * between altitude crossings masked down to an outer ring, the sun icon, horizon markers, an arc
 * on the ring from specs.moonrise to specs.moonset, and the moon. drawExtras, drawDial and
 * drawLabels then draw numbers, dots, extra text and the moving sun or moon over it, and the hand
 * methods fill paths that updatePaths builds on first use. specs is shared with the caller and
 * changed here, and specs.updateLock is taken before reading or changing its astronomy fields.
 */
package com.garvatec.android.clock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.res.BoolIds;
import com.garvatec.android.res.ColorIds;
import com.garvatec.android.res.DrawableIds;
import com.garvatec.android.res.StringIds;

import java.util.Objects;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FileOperations;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.astro.MoonPhase;

public class MaterialClockGraphics extends BaseClockGraphics {
	/**
	 * Every debug and verbose log below is written only when this shared switch is enabled.
	 */
	private final static BaseApplication.LoggingConfig logConfig = BaseApplication.loggingConfig;
	private final int textColor;
	/**
	 * Set once to the unreduced specs.radius / 120; used as the face margin and as the blur and
	 * offset of the text and face shadows.
	 */
	private final float shadowRadius;
	
	/**
	 * Hand widths and lengths stay zero until updatePaths sets them.
	 */
	private float hourHandHalfWidth;
	private float hourHandLength2;
	private float minuteHandHalfWidth;
	private float minuteHandLength2;
	private final String sixLabel, twelveLabel;
	/**
	 * Not final because simple ambient mode pulls it in toward midRadius in the constructor.
	 */
	private float outerRadius;
	/**
	 * Ring on which the sun icon travels, halfway between the body ring and the outer edge of the
	 * colored disc.
	 */
	private final float midRadius;
	private final float innerRadius;
	/**
	 * Middle of the band between innerRadius and secondHandLength; the moon and the time arc are
	 * drawn on it.
	 */
	private final float ringRadius;
	/**
	 * Only set when isDetailed() holds in the constructor; otherwise they stay 0.
	 */
	private float numberRadius, numberRadiusOuter, numberRadiusInner;
	private final float bodyRadius;
	/**
	 * Recomputed on every drawDial call from innerRadius and the layout direction.
	 */
	private float textRadius;
	/**
	 * Equals the display density once updatePaths has run, and is 0 before that.
	 */
	private float handOutlineWidth;

    /**
     * Set up colors, labels and the radii of the face elements
     * @param context resource provider
     */
	MaterialClockGraphics(Context context, ClockSpecs specs) {
		super(context,specs);
        if( logConfig.enabled) Log.d("MaterialGraphics", "ctor: " + specs.width + " x " + specs.height );
		secondaryColor =  Color.WHITE;
		textColor = Color.WHITE;
		drawOrder = 0;
		boolean flipped = specs.inverted;

		// Shadow offset straight down
        paint.setShadowLayer(specs.displayMetrics.density,
				0.0f, specs.displayMetrics.density, Color.BLACK & 0x80ffffff );

		// Leave room around the face for its shadow
		shadowRadius = specs.radius / 120f;
		// Example: radius 240 gives shadowRadius 2 and a new radius of 236; createFaceBitmap adds
		// the 4 back when it sizes the bitmap.
		specs.radius = specs.radius - shadowRadius*2;

		// Serves as the base text size and a scale unit. Example: density 2 and radius 236 give
		// min(40, 23.6) = 23.6; radius 70 gives 7, which is under 16 and becomes 9.8 without word
		// labels.
		detailThreshold = Math.min(specs.displayMetrics.density * 20, specs.radius * 0.10f);
		if( ! specs.useWordLabels && detailThreshold < specs.displayMetrics.density * 8 ) {  // enlarge digits on smallest clocks
			detailThreshold *= 1.4f;
		}

		// Negative, so subtracting it pushes the rings outward. Example: threshold 23.6 gives ofs
		// -9.83.
		float ofs = detailThreshold / -2.4f; // offset of the rings relative to dial size

		if( isDetailed()) {
			// Radius of numbers around the perimeter (or edge of rect for square)
			numberRadius = specs.radius * 0.92f;
			numberRadiusInner = numberRadius - detailThreshold/3;
			numberRadiusOuter = numberRadius + detailThreshold/3;

			// On reversed detailed faces ofs turns positive and the rings move inward.
			if( specs.reversed )
				ofs *= -1;
		}

		// Longer labels when the text is large enough
		if( detailThreshold >= specs.radius *.10f ) {
			sixLabel = resources.getString(StringIds.SIX_LABEL_LONG);
			twelveLabel = resources.getString(StringIds.TWELVE_LABEL_LONG);
		} else {
			sixLabel = resources.getString(StringIds.SIX_LABEL_SHORT);
			twelveLabel = resources.getString(StringIds.TWELVE_LABEL_SHORT);
		}

		// Example: 236 * 0.40 + 9.83 = 104.2.
		bodyRadius = specs.radius * 0.40f - ofs;  //  radius of body icons

		// Example: min(217.1, 195.9 + 9.83 = 205.7) = 205.7, so midRadius = (104.2 + 205.7) / 2 =
		// 155.
		outerRadius  = Math.min( specs.radius *0.92f, specs.radius*.83f - ofs );
		midRadius =  (bodyRadius + outerRadius)/2;
		// In simple ambient mode the colored disc shrinks to a thin ring just outside midRadius.
		if( specs.ambient && specs.simpleAmbient )
			outerRadius = midRadius + handOutlineWidth;

		// Example: min(236, 212.4 + 9.83) = 222.2; tickRadius = min(24, 14.2) = 14.2; innerRadius
		// = 222.2 - 35.5 = 186.7; ringRadius = 204.5.
		secondHandLength = Math.min( specs.radius, specs.radius*.9f - ofs );
		tickRadius = Math.min(specs.displayMetrics.density*12, secondHandLength*.064f);
		innerRadius = secondHandLength-tickRadius*2.5f;
		ringRadius = (secondHandLength + innerRadius)/2;
	}

	/**
	 * Chooses a label for hour slot h, then places it on a square edge, along the bottom edge of a
	 * wide canvas, or along numberArc. Compass faces use labels[h], 12-hour faces use 12 for slot
	 * 0, word-label faces use words at 0, 3, 6 and 9 and h*2%12 elsewhere (h=4 gives "8", h=7
	 * gives "2"), and plain faces use h*2 (h=5 gives "10").
	 */
	private void drawNumber(Canvas canvas, int h, float degrees, RectF numberArc, Paint textPaint ) {
		String label;
		if( specs.isCompassEnabled() ){
			label = labels[h];
		} else if( specs.hourFormat == 12 ) {
			label = h==0? "12": String.valueOf(h);
		} else if( specs.useWordLabels ) {
			switch(h) {
			case 0:
				label = twelveLabel;
				break;
			case 3:
				label = resources.getString(StringIds.MORNING);
				break;
			case 6:
				label = sixLabel;
				break;
			case 9:
				label = resources.getString( StringIds.EVENING);
				break;
			default:
				label = String.valueOf(h * 2 % 12);
				break;
			}
		} else {
			label = String.valueOf(h*2);
		}

		if( specs.isSquare ) {
			// drawExtras passes 20 degrees per slot, and the factor 1.5 turns that into 30
			// degrees. Example: h=3 gives 60, which becomes 90 degrees.
			double radianAngle  = Math.toRadians(degrees * 1.5);
			float tx = specs.getX( radianAngle, numberRadius );
			float ty = specs.getY( radianAngle, numberRadius );

			canvas.save();
			// Exact equality detects a point that getX put on the left or right edge; the label is
			// then turned to run along that edge.
			if ( tx == specs.centerX - numberRadius ) {  // left
				canvas.rotate( -90f, tx, ty );
			} else if ( tx == specs.centerX + numberRadius ) {  // right
				canvas.rotate( 90f, tx, ty );
			}
			// Lowering the baseline by 0.4 of the text size puts the glyphs roughly centered on
			// (tx, ty).
			canvas.drawText( label, tx, ty + textPaint.getTextSize()*.4f, textPaint );
			canvas.restore();
		} else if( degrees < 0 && specs.height < specs.width && specs.radius < Math.cos( Math.toRadians(degrees + 120) * 1.5 ) * 1.1 * numberRadiusOuter  ) {
			// Label would fall below the canvas; place it along the bottom edge instead
			float tx = specs.centerX - (float) specs.radius * (float) Math.tan(Math.toRadians(degrees + 120) * 1.5 );
			canvas.save();
			canvas.rotate(120,specs.centerX, specs.centerY );
			canvas.drawText( label, tx, specs.height, textPaint );
			canvas.restore();
		} else {
			// The text follows an arc of the given oval that starts at degrees.
			Path path = new Path();
			path.addArc(numberArc, degrees, degrees + 60);
			canvas.drawTextOnPath(label, path, 0, 0, textPaint);
		}
	}  // drawNumber

	/**
	 * Draw the sun icon at the given face coordinates, dimmed when below the horizon
	 * @param canv Canvas to draw on
	 * @param vc body coordinates of the icon center
	 */
	private void drawBodyIcon(Canvas canv, ClockSpecs.FaceCoords vc) {
		// Ambient mode uses the outline drawable and other modes the filled one.
		int resId = specs.ambient? DrawableIds.CIRCLE_OUTLINE: DrawableIds.CIRCLE_FILLED;
		Bitmap pic = BitmapFactory.decodeResource(resources, resId, new FileOperations.DecodeOptions());
		// Scaling by targetSize/xoft makes the half-width equal 2*tickRadius. Example: a 48px
		// bitmap with tickRadius 14.2 has xoft 24 and scale 1.18, so it is drawn 56.8px wide.
		float xoft = pic.getWidth() / 2.0f, targetSize = tickRadius*2,
				scale = targetSize/xoft;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Compass faces use the altitude stored on the coordinates by drawLabels; other faces use
        // the current sun altitude.
        double altitude = specs.isCompassEnabled()? vc.getAltitude(): specs.getSun().altitude();
		// Below the same altitude threshold that createFaceBitmap uses for its sunrise and sunset
		// coordinates, the icon is drawn at alpha 160 of 255.
		if(altitude < -0.0145444099) paint.setAlpha(160);
		canv.save();
		// Scaling about the icon center keeps that point fixed, so drawing at center minus xoft in
		// unscaled units centers the bitmap there.
		canv.scale(scale,scale,vc.getX(),vc.getY());
		// Rotating by 180 keeps the icon the same way up as the 180-degree face rotation that
		// createFaceBitmap applies when inverted.
		if ( specs.inverted ) canv.rotate( 180, vc.getX(), vc.getY() );
		// draw relative to center of icon
		canv.drawBitmap(pic, vc.getX() - xoft, vc.getY() - xoft, paint);
		canv.restore();
	}
	
	/**
	 * Builds the common label style: white, centered on x, with detailThreshold as the size and a
	 * shadow offset by shadowRadius. Antialiasing and subpixel text are off on low-bit ambient
	 * displays.
	 */
	private TextPaint createTextPaint() {
		TextPaint textPaint = new TextPaint();
		textPaint.setShadowLayer(shadowRadius,shadowRadius,shadowRadius, Color.BLACK );
		textPaint.setAntiAlias(!specs.isLowBitAmbient());
		textPaint.setSubpixelText(!specs.isLowBitAmbient());
		textPaint.setFilterBitmap(false);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setStrokeWidth(0);
		textPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
		textPaint.setColor( textColor );
		textPaint.setTextSize(detailThreshold);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}

	/**
	 * Draw the center cap icon
	 * @param canv Canvas to draw on 
	 */
	private void drawCenterCap(Canvas canv) {
		// Uses the same scaling as drawBodyIcon: the half-width becomes 2*tickRadius, centered on
		// the face center.
		Bitmap pic = BitmapFactory.decodeResource(resources, DrawableIds.CENTER_CAP,new FileOperations.DecodeOptions());
		float xoft = pic.getWidth() / 2f, targetSize = tickRadius*2,
                scale = targetSize/xoft;
        canv.save();
        canv.scale(scale, scale, specs.centerX, specs.centerY );
        canv.drawBitmap(pic, specs.centerX -xoft, specs.centerY -xoft,
                new Paint( Paint.FILTER_BITMAP_FLAG ));
        canv.restore();
    }

	/**
	 * Calculate text size and spacing for extra data displayed on the clock face
	 * @param line text to be drawn
	 */
	public Metrics measureExtraText( CharSequence line ) {
		final Metrics metrics = new Metrics();
		// An icon shown alone gets 4 thresholds and one beside text gets 2.5.
		metrics.iconSize = TextUtils.isEmpty( line )? detailThreshold*4: detailThreshold*2.5f;
		// Square faces step down at 16 and 32 characters and round faces at 25. Example: 20
		// characters give 1.1x on a square face and 1.2x on a round one.
		if( specs.isSquare ) {
			if ( line.length() < 16 )
				metrics.textSize = detailThreshold*1.2f;
			else if ( line.length() < 32 )
				metrics.textSize = detailThreshold*1.1f;
			else
				metrics.textSize = detailThreshold;

		} else {
			if ( line.length() < 25 )
				metrics.textSize = detailThreshold*1.2f;
			else
				metrics.textSize = detailThreshold;
		}
		return metrics;
	}
	/**
	 * Draw the extra text (time or custom text) and extra icon on the face
	 * @param canv Canvas to draw on 
	 */
	@Override
	public void drawDial( Canvas canv ) {
		// Undetailed faces show no extra data.
		if(!isDetailed()) return;
		// Cleared first so the rectangle only covers what this call draws.
		extraDataRect.setEmpty();
		CharSequence line;
		TextPaint textPaint  =  createTextPaint();

		// The date wins over custom text, and custom text wins over a lone icon; with none of them
		// nothing is drawn.
		if (specs.showDate)
			line = formatTime( context, specs.dateTime);
		else if( !TextUtils.isEmpty(specs.customText))
			line = specs.customText;
		else if (specs.extraIcon != null )
			line = "";  // just bmp
		else
			return;  // Nothing is showing right now
		if(logConfig.enabled)Log.d("MaterialGraphics", "drawExtraData: " + line );
		final Metrics metrics = measureExtraText( line );

		boolean clockwise;
		float startAngle;
		// Inverted and 12-hour faces lay text out clockwise at innerRadius*0.95; others go
		// counterclockwise and a threshold further in.
		if( specs.inverted || specs.hourFormat == 12 ){
			clockwise = true;
			startAngle = -180.0f;
			textRadius = innerRadius*.95f;
		} else {
			clockwise = false;
			startAngle = 180.0f;
			textRadius = innerRadius*.95f - detailThreshold;
		}
		RectF arcBounds = new RectF(specs.centerX-textRadius, specs.centerY-textRadius, specs.centerX+textRadius, specs.centerY+textRadius);

		float yCenter = 0;
		if( specs.isSquare) {
			textPaint.setTextSize(metrics.textSize);
			textPaint.setTextAlign(Paint.Align.CENTER);
			@SuppressWarnings("deprecation")
			StaticLayout slayout = new StaticLayout(line,textPaint,(int)(specs.width*.6), Layout.Alignment.ALIGN_NORMAL, 1, 1, true );
			// Empty text counts as 0 lines, so the icon position ignores the layout.
			int lines = TextUtils.isEmpty( line )? 0: slayout.getLineCount();

			if( clockwise ) {
				yCenter = specs.centerY + textRadius - metrics.textSize;  // start from bottom
				// Clockwise text starts near the bottom, so a second line moves the block up by
				// 1.2 text sizes.
				if (lines == 2)
					yCenter -= metrics.textSize*1.2;
			} else {
				yCenter = specs.centerY - textRadius - metrics.textSize;
			}
			canv.save();
			canv.translate(  specs.width / 2f, yCenter );
			slayout.draw(canv);
			canv.restore();
			// Centered lines, at most 60% of the width
			extraDataRect.set(specs.width * .2f, yCenter, specs.width * .8f, yCenter + slayout.getHeight());
			// The icon goes above clockwise text, or below counterclockwise text at 1.3 line
			// heights per line. Example: 2 lines at size 28 move it 72.8 down.
			if( clockwise )
				yCenter += -metrics.iconSize;
			else
				yCenter +=  metrics.textSize * lines * 1.3f;
		} else {
			// On round faces the vertical offset depends on whether text accompanies the icon; any
			// text is drawn along the circle of textRadius.
			if( TextUtils.isEmpty( line )) {
				if( clockwise ) {
					yCenter = specs.centerY + textRadius - metrics.iconSize;
				} else {
					yCenter = specs.centerY - textRadius - metrics.iconSize/2;
				}
			} else {
				if( clockwise ) {
					yCenter = specs.centerY + textRadius - metrics.iconSize * 1.5f;
				} else {
					yCenter = specs.centerY - textRadius + metrics.iconSize/3;
				}

				textPaint.setTextSize(metrics.textSize);

				Path arcPath = new Path();		  // Path onto which the text will be drawn
				arcPath.addArc( arcBounds, startAngle, startAngle );
				canv.drawTextOnPath(line.toString(), arcPath, 0, 0, textPaint );
			}
		}
		// The icon is square, iconSize wide, centered horizontally, with its top at yCenter; after
		// the union, extraDataRect covers it as well.
		if ( ! specs.showDate && specs.extraIcon != null ) {

			Rect src = new Rect( 0, 0, specs.extraIcon.getWidth(), specs.extraIcon.getHeight());
			RectF r = new RectF(specs.centerX - metrics.iconSize / 2, yCenter, specs.centerX + metrics.iconSize / 2, metrics.iconSize + yCenter);
			canv.drawBitmap( specs.extraIcon, src, r, new Paint(Paint.FILTER_BITMAP_FLAG));
			extraDataRect.union(r);

		}
	}

	/**
	 * Draw the face background: daylight and twilight arcs, sun icon and markers, time arc and moon.
	 * The bitmap includes room around the face for the shadow.
	 */
	@Override
	protected Bitmap createFaceBitmap() {
		Bitmap clockFace;
		// Locks this object for the whole render, so two renders on the same instance cannot
		// interleave their changes to specs.
		synchronized(this) {
			if ( logConfig.enabled)
				Log.d( "MaterialGraphics", "drawFaceWithoutNumbers: " + specs.describe() );

			// Create offscreen bitmap
			final float delta = shadowRadius * 2;
			// Example: radius 236 and delta 4 give 2 * ceil(240) = 480 pixels per side.
			final int scaledSize = 2 * (int) Math.ceil( ( specs.radius + delta ) );
			clockFace = Bitmap.createBitmap( scaledSize, scaledSize, Bitmap.Config.ARGB_8888);
			BitmapUtility.setDensity(clockFace,specs.displayMetrics.densityDpi);
			Canvas canv = new Canvas( clockFace);
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Upside-down faces point the shadow offset up, so after the 180-degree rotation it
			// still falls down the screen.
			final float dY = specs.inverted? shadowRadius * -1: shadowRadius;  // reverse shadow offset on flipped view
			RectF face = new RectF(specs.centerX - specs.radius, specs.centerY - specs.radius, specs.centerX + specs.radius, specs.centerY + specs.radius);
			paint.setColor(0xff000000);
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
			paint.setShadowLayer(shadowRadius,0.0f, dY, Color.BLACK & 0x80ffffff );
			final int faceColor = specs.isLowBitAmbient() ? resources.getColor( ColorIds.DARK_CLOCKFACE_COLOR)
					: resources.getColor( ColorIds.CLOCKFACE_COLOR );

			canv.save();
			// This rotation stays in force until the restore near the end, so the disc, time arc
			// and moon all follow it.
			if ( specs.isCompassEnabled()) {
				canv.rotate(-specs.getRotation(), specs.centerX, specs.centerY );
			} else if ( specs.inverted) {
				canv.rotate(180, specs.centerX, specs.centerY);
			}

			if ( specs.showBackground ) {
				if ( ! specs.ambient )
					paint.setColor( 0xff202020 );

				if ( specs.isSquare )
					canv.drawRect(face, paint);
				else
					canv.drawArc(face, 0, 360, true, paint);
			}

			// Without a location only the empty face is drawn
			if( specs.getLocation() == null ) {
				if ( specs.isCompassEnabled()) {
					canv.restore();
					drawCenterCap( canv );
				}
				return clockFace;
			}

			// The FaceCoords built below are placed relative to this radius.
			specs.setRadius(secondHandLength);
			AstroCalc.OrbitalPosition moon = specs.getMoon();
			ClockSpecs.FaceCoords vc = specs.new FaceCoords( moon.observerTime, ringRadius );
			ClockSpecs.FaceCoords sunImage = specs.new FaceCoords( specs.getSun().observerTime, midRadius );
			long sunTime = sunImage.getTime();
			// All four coordinates are placed on bodyRadius from sun-position crossings around
			// sunTime: two at the fixed threshold, and two named moonrise and moonset at
			// specs.twilightAltitude. The final argument is 2 for the first of each pair and 3 for
			// the second.
			ClockSpecs.FaceCoords sunrise = Objects.requireNonNull(specs).new FaceCoords( AstroCalc.SunPosition.class, -0.0145444099, sunTime, bodyRadius, 2);
			ClockSpecs.FaceCoords sunset = specs.new FaceCoords( AstroCalc.SunPosition.class, -0.0145444099, sunTime, bodyRadius, 3);
			ClockSpecs.FaceCoords moonrise = specs.new FaceCoords( AstroCalc.SunPosition.class, specs.twilightAltitude, sunTime, bodyRadius, 2);
			ClockSpecs.FaceCoords moonset = specs.new FaceCoords( AstroCalc.SunPosition.class, specs.twilightAltitude, sunTime, bodyRadius, 3);
			RectF outlineRect;
			float centerOffset;
			// On square faces the sector rectangle is sqrt 2 times the ring, so sector edges reach
			// the corners; centerOffset comes back to outerRadius. Example: 205.7 gives hired
			// 290.9 and a disc bitmap 411 wide.
			if (specs.isSquare) {
				// draw sunrise and sunset in rect around the square face
				float hired = outerRadius * 1.4142f;
				outlineRect = new RectF(outerRadius - hired, outerRadius - hired, outerRadius + hired, outerRadius + hired);
				centerOffset = (float)( hired / 1.4142 );
			} else {
				centerOffset = specs.centerX;
				outlineRect = new RectF(specs.centerX - outerRadius, specs.centerY - outerRadius, specs.centerX + outerRadius, specs.centerY + outerRadius);
			}
			// True when the moonrise to moonset interval misses the window entirely; the sectors
			// are then skipped.
			boolean moonAbove = ! (moonrise.getTime() <= specs.windowEnd && moonset.getTime() >= specs.windowStart);
			int diam = (int) (centerOffset * 2);
			Bitmap sundisc = Bitmap.createBitmap(diam, diam, Bitmap.Config.ARGB_8888);
			Canvas sun = new Canvas(sundisc);
			if ( ! moonAbove ) {
				// When this holds the complementary sweep is drawn, from set back to rise.
				final boolean southern = specs.isCompassEnabled() && specs.getLocation().getLatitude() < Math.toDegrees(specs.getSun().decl);
				if( ! specs.ambient || ! specs.simpleAmbient) {
					paint.setColor(resources.getColor(ColorIds.LIGHT_COLOR));

					// A crossing outside the window is replaced by the window edge. Example: rise
					// at 300 and set at 60 give -240 + 360 = 120 degrees.
					if ((moonrise.isVisible() || moonset.isVisible()) && ! specs.isLowBitAmbient()) {  // only one may be valid
						if( ! moonrise.isVisible() ) moonrise = specs.new FaceCoords( specs.windowStart, bodyRadius);
						else if( ! moonset.isVisible() ) moonset = specs.new FaceCoords( specs.windowEnd, bodyRadius);

						float delta1 = moonset.getAngle()- moonrise.getAngle();
						if( delta1 < 0 ) delta1 += 360;
						if( southern )
							sun.drawArc(outlineRect, moonset.getAngle(), 360-delta1, true, paint);
						else
							sun.drawArc(outlineRect, moonrise.getAngle(), delta1, true, paint);
					} else if ( moonrise.getTime() < specs.windowStart && moonset.getTime() > specs.windowEnd ) {
						sun.drawArc(outlineRect, 0, 360, true, paint);
					}
				}

				// The second sector is painted over the first in the face color, or in white on
				// low-bit displays.
				if( specs.isLowBitAmbient() )
					paint.setColor( Color.WHITE );
				else
					paint.setColor( faceColor );

				if ( sunrise.isVisible() || sunset.isVisible() ) {  // only one may be valid
					ClockSpecs.FaceCoords riseCoords = sunrise.isVisible() ? sunrise : specs.new FaceCoords( specs.windowStart, bodyRadius);
					ClockSpecs.FaceCoords setCoords = sunset.isVisible() ? sunset : specs.new FaceCoords( specs.windowEnd, bodyRadius);

					float delta2 = setCoords.getAngle()-riseCoords.getAngle();
					if( delta2 < 0 ) delta2 += 360;
					if( southern )
						sun.drawArc(outlineRect, setCoords.getAngle(), 360-delta2, true, paint);
					else
						sun.drawArc(outlineRect, riseCoords.getAngle(), delta2, true, paint);
				} else if ( sunrise.getTime() < specs.windowStart && sunset.getTime() > specs.windowEnd ) {
					// Sun up for the whole window: no markers needed
					sun.drawArc(outlineRect,0,360,true,paint);
					// The sun stays up for the whole window, so the horizon markers are
					// suppressed.
					moonAbove = true;
				}
			}

			// Draw sun here so canvas can be erased later when drawing moon area
			if( ! specs.simpleAmbient || ! specs.ambient ) {
				sun.save();
				// Shifts face coordinates into disc-bitmap coordinates; on round faces
				// centerOffset equals centerX, so the x shift is 0.
				sun.translate( centerOffset-specs.centerX, centerOffset-specs.centerY );
				if ( ! specs.isCompassEnabled() && specs.showSun && sunImage.isVisible() && ! ( specs.burnInProtection && specs.ambient ))
					drawBodyIcon( sun,sunImage);
				// Draw sunrise and sunset markers
				if ( ! moonAbove && specs.showSunMarkers && ! specs.isLowBitAmbient() && ! specs.isCompassEnabled()) {
					Bitmap pic = BitmapFactory.decodeResource(resources, DrawableIds.horizonMarker, new FileOperations.DecodeOptions());
					float offset = pic.getWidth() / 2f, targetSize = tickRadius*2, scale = targetSize/offset;
					paint.setFilterBitmap(true);
					paint.clearShadowLayer();
					// The loop runs twice; the update step reassigns sunrise to sunset, so the
					// second pass draws the sunset marker.
					for( int i=1; i<=2; i++, sunrise = sunset ) {	// first sunrise, then sunset
						if (sunrise.isVisible()) {
							sun.save();
							sun.scale( scale, scale, sunrise.getX(), sunrise.getY() );
							if( specs.inverted )
								sun.rotate( 180, sunrise.getX(), sunrise.getY() );
							sun.drawBitmap(pic, sunrise.getX() - offset, sunrise.getY() - offset, paint);
							sun.restore();
						}
					}
				}
				sun.restore();
			}

			// Erase the inner part of the disc
			if ( ! specs.ambient && specs.showBackground ) paint.setColor( 0xff202020 );
			else paint.setColor(0);

			// SRC writes the color's alpha as well, so color 0 makes the center transparent
			// instead of painting over it.
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC ));
			paint.clearShadowLayer();

			float maskRadius = ( specs.ambient && specs.simpleAmbient )? outerRadius - handOutlineWidth: bodyRadius;
			if(! specs.isSquare)
				sun.drawCircle(specs.centerX, specs.centerY, maskRadius, paint );
			else
				sun.drawRect( centerOffset-maskRadius, centerOffset-maskRadius, centerOffset+maskRadius, centerOffset+maskRadius, paint );
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
			paint.setColor( 0xff000000  );
			// The disc is centered on the face and composited with SRC_OVER, keeping the
			// transparent hole.
			canv.drawBitmap( sundisc, specs.centerX-centerOffset, specs.centerY-centerOffset, paint );
			specs.setRadius(secondHandLength);

			// Clamp the moon angle to the face
			if ( ! specs.isCompassEnabled() && ! vc.isVisible() )
				vc.setAngle( Math.max( 0, Math.min( 360, vc.getAngle() )));

			// Draw the time arc when it overlaps the window
			if ( specs.showMoonPath && ( specs.moonset.getTime() > specs.windowStart || specs.moonrise.getTime() < specs.windowEnd )
					&& ( ( specs.moonrise.getTime() < specs.moonset.getTime() ) ? ! ( specs.moonrise.getTime() > specs.windowEnd || specs.moonset.getTime() < specs.windowStart ) : true )
					&& specs.updateLock.tryAcquire()) {
				try {
					// Clip arc ends to the window on a 12-hour face
					if( specs.hourFormat == 12 ) {
						// On 12-hour faces, ends outside the window are moved to the window edges;
						// this replaces the shared specs fields.
						if ( specs.moonrise.getTime() <= specs.windowStart )
							specs.moonrise = specs.new FaceCoords(specs.windowStart, secondHandLength);
						if ( specs.moonset.getTime() >= specs.windowEnd )
							specs.moonset = specs.new FaceCoords(specs.windowEnd, secondHandLength);
					}

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeCap( Paint.Cap.BUTT );
					paint.setColor( 0xff707070 );
					paint.setShadowLayer(shadowRadius,0.0f, dY, Color.BLACK & 0x80ffffff );
					float arcRadius;
					float stroke3;
					// Simple ambient mode draws a hairline ring. Otherwise the stroke fills the
					// band between innerRadius and secondHandLength, for example 35.5 wide
					// centered on 204.5.
					if ( specs.ambient && specs.simpleAmbient ) {
						stroke3 = handOutlineWidth;
						arcRadius = ringRadius;
						if ( specs.isLowBitAmbient() )
							paint.setColor( 0xffcccccc );
					} else {
						stroke3 = secondHandLength - innerRadius;
						arcRadius = ringRadius;
					}
					paint.setStrokeWidth(stroke3);

					// Normalize angles so that end follows start
					float startAngle = specs.moonrise.getAngle();
					while(startAngle < 0 ) startAngle += 360;
					float endAngle1 = specs.moonset.getAngle();
					while(endAngle1 < 0 || endAngle1 <= startAngle ) endAngle1 += 360;
					// Square faces get a polyline through the corners in between. Example: start
					// 100 and end 250 round to the 135 corner, pass 225, stop before 315, and end
					// at moonset.
					if ( specs.isSquare ) {
						// corners at 45 degrees plus multiples of 90
						ClockSpecs.FaceCoords vctic = specs.new FaceCoords(Float.NaN);
						specs.moonset.radius = specs.moonrise.radius = vctic.radius = arcRadius;
						vctic.setAngle(Math.round(startAngle/90)*90+45);
						Path arcPath = new Path();
						arcPath.moveTo(specs.moonrise.getX(), specs.moonrise.getY());
						while( vctic.getAngle() < endAngle1) {
							arcPath.lineTo( vctic.getX(), vctic.getY() );
							vctic.setAngle( vctic.getAngle() + 90 );
						}
						arcPath.lineTo(specs.moonset.getX(), specs.moonset.getY());
						canv.drawPath(arcPath,paint);
					} else {
						float delta3= endAngle1 - startAngle;
						RectF arcBounds = new RectF(specs.centerX - arcRadius, specs.centerY - arcRadius, specs.centerX + arcRadius, specs.centerY + arcRadius);
                        // Same complement rule as the sectors, tested against the moon's
                        // declination.
                        if ( specs.isCompassEnabled() && specs.getLocation().getLatitude() < Math.toDegrees(specs.getMoon().decl)) {
							canv.drawArc(arcBounds, endAngle1, 360-delta3, false, paint );
						} else {
							canv.drawArc(arcBounds, startAngle, delta3, false, paint );
						}
					}
				} finally {
					// Released in finally so a failing draw does not leave the lock held.
					specs.updateLock.release();
				}
			}

			if( specs.isCompassEnabled()) {
				canv.restore();
				drawCenterCap( canv );
			} else {
				if ( specs.showMoon && specs.updateLock.tryAcquire() ){
					MoonPhase phase;
					try {
						// Only the phase calculation runs under the lock; the moon bitmap is drawn
						// after releasing it.
						phase = new MoonPhase(moon.observerTime);
					} finally {
						specs.updateLock.release();
					}
					Bitmap pic = drawMoon( phase, paint );
					// Draw orb background first
					paint.setColor(0xff000000);
					paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
					paint.setShadowLayer(shadowRadius,0.0f, dY, Color.BLACK & 0x80ffffff );
					// A black disc with a shadow, as wide as the moon bitmap, is drawn under it; a
					// moon below the horizon is then drawn at alpha 160.
					canv.drawCircle( vc.getX(), vc.getY(), pic.getWidth()/2f, paint );
					paint.clearShadowLayer();
					if ( moon.altitude() < 0.0	) paint.setAlpha( 160 );
					drawBitmapAtCoords( canv, pic, vc, paint );

				} else
					Log.w( "MaterialGraphics", "drawFace unable to acquire loadingSync");

				canv.restore();
			}
		}

		return clockFace;
	}

	@Override
	public void drawHourHand( Canvas canv, float hourAngle) {
		// Compass faces have no hands.
		if(specs.isCompassEnabled()) return;
		if( logConfig.enabled ) Log.v("MaterialGraphics", "drawHourHand: " + handPath.isEmpty());
		// The path is built around (0,0), and rotate without a pivot turns about the canvas
		// origin, so the hand pivots wherever the caller put the origin.
		if ( handPath.isEmpty() )updatePaths(maxRadius);

		final float radius2 = specs.radius / 80f;
		canv.save();
		canv.rotate(hourAngle);
		final float rotation = (float) Math.toRadians(hourAngle + 0);
		Paint paint = new Paint();
		if (specs.isLowBitAmbient() ) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canv.drawPath(handPath, paint);
			if (specs.ambient ) {
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(0);
				canv.drawPath(handPath, paint);
			}
		} else { // Light modes
			if ( ! specs.ambient ) {
				paint.setAntiAlias(true);
				// The shadow offset is (sin, cos) of the hand angle times 1.412 * radius2, with
				// radius 236 giving radius2 2.95.
				paint.setShadowLayer(radius2, (float) Math.sin(rotation) * radius2 * 1.412f, (float) Math.cos(rotation) * radius2 * 1.412f, Color.BLACK & 0x80ffffff);
			}
			// Burn-in protection in ambient mode: a dark fill is drawn first, then an outline of
			// handOutlineWidth in primaryColor.
			if ( specs.burnInProtection && specs.ambient ) { // Draw fill color then draw outline in accent color
				paint.setColor(0xff222222);
				paint.setStyle(Paint.Style.FILL);
				canv.drawPath(handPath, paint);
				paint.setColor(primaryColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(handOutlineWidth);
				canv.drawPath(handPath, paint);
			} else {
				paint.setColor(primaryColor);
				paint.setStyle(Paint.Style.FILL);
				canv.drawPath(handPath, paint);
				// Ambient mode without burn-in protection adds a black hairline around the filled
				// hand.
				if (specs.ambient ) {
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(0);
					canv.drawPath(handPath, paint);
				}
			}
		}
		canv.restore();
	}

	@Override
	public void drawLabels(Canvas canv, int body ) {
		// Both time and location are needed for the position; otherwise it logs and draws nothing.
		if( specs.dateTime == null ) {
			Log.w("MaterialGraphics", "drawMarker called with null specs.dateTime");
			return;
		} else if ( specs.getLocation() == null ) {
			Log.w("MaterialGraphics", "drawMarker called with null location (specs.here)");
			return;
		}
		if( logConfig.enabled ) Log.d("MaterialGraphics", "drawMarker " + (body==0? "sun": "moon" ) );
		// Wait for any loading in progress
		try {
			// Acquiring and immediately releasing waits until any current holder finishes. On
			// interruption the flag is restored and drawing goes on without waiting.
			specs.updateLock.acquire();
			specs.updateLock.release();
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		AstroCalc.OrbitalPosition astroBody;
		// body 0 selects the sun; any other value selects the moon.
		if ( body == 0 ) {
			astroBody = new AstroCalc.SunPosition(specs.getTimeMillis(), specs.getLocation());
		} else {
			astroBody = new AstroCalc.MoonPosition(specs.getTimeMillis(), specs.getLocation());
		}
		float altitude = (float) astroBody.altitude();
		float angle = (float) Math.toDegrees(astroBody.azimuth());
		// Compass faces measure the azimuth against the device rotation.
		if( specs.isCompassEnabled()) {
			angle -= specs.getRotation();
		}
		if (body == 0) {
			ClockSpecs.FaceCoords vc = specs.new ArcCoords( angle, midRadius);
			// Stored so drawBodyIcon can dim the icon by this altitude on compass faces.
			vc.setAltitude( altitude );
			drawBodyIcon( canv, vc );
		} else {
			MoonPhase moonPhase;
			// Compass faces take the phase at this body's time, other faces at the cached moon's
			// time.
			if ( specs.isCompassEnabled() ) moonPhase =  new MoonPhase(astroBody.observerTime);
			else moonPhase =  new MoonPhase(specs.getMoon().observerTime);
			ClockSpecs.FaceCoords vc = specs.new ArcCoords( angle, ringRadius);
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
			paint.setColor(Color.WHITE );
			paint.setAlpha( 224 );
			// Recomputed from the current specs.radius instead of read from the field of the same
			// name.
			float shadowRadius= specs.radius/120f;
			paint.setShadowLayer(shadowRadius,0.0f, shadowRadius, Color.BLACK & 0x80ffffff );
			// A white backing disc at alpha 224 with radius tickRadius sits under the moon bitmap.
			canv.drawCircle( vc.getX(), vc.getY(), tickRadius, paint );
			paint.clearShadowLayer();
			Bitmap pic = drawMoon( moonPhase, paint );
			drawBitmapAtCoords( canv, pic, vc, paint );
		}
	}

	@Override
	public void drawMinuteHand(Canvas canv, float minuteAngle ) {
		if(specs.isCompassEnabled()) return;
		if( logConfig.enabled ) Log.v("MaterialGraphics", "drawMinuteHand: " + facePath.isEmpty());
		// facePath is only built when showMinuteHand is set; with it off the path stays empty and
		// nothing visible is drawn.
		if ( facePath.isEmpty() ) updatePaths(maxRadius);
		final float radius2 = specs.radius / 80f;
		canv.save();
		canv.rotate( minuteAngle );
		final float rotation = (float) Math.toRadians(minuteAngle + 0);
		Paint paint = new Paint();
		if (specs.isLowBitAmbient() ) {
			paint.setColor( Color.WHITE );
			paint.setStyle( Paint.Style.FILL );
			canv.drawPath(facePath,paint);
			if ( specs.ambient ) {
				paint.setColor( Color.BLACK );
				paint.setStyle( Paint.Style.STROKE );
				paint.setStrokeWidth( 0 );
				canv.drawPath(facePath,paint);
			}
		} else { // Light modes
			if ( ! specs.ambient ) {
				paint.setAntiAlias( true );
				paint.setShadowLayer(radius2, (float) Math.sin(rotation) * radius2 * 1.412f, (float) Math.cos(rotation) * radius2 * 1.412f, Color.BLACK & 0x80ffffff);
			}
			if ( specs.burnInProtection && specs.ambient ) { // Draw fill color then draw outline in accent color
				paint.setColor(0xff222222);
				paint.setStyle(Paint.Style.FILL);
				canv.drawPath(facePath, paint);

				paint.setColor(secondaryColor);
				paint.setStyle( Paint.Style.STROKE );
				paint.setStrokeWidth( handOutlineWidth );
				canv.drawPath(facePath,paint);
			} else {
				paint.setColor(secondaryColor);
				paint.setStyle( Paint.Style.FILL );
				canv.drawPath(facePath,paint);
				if ( specs.ambient ) {
					paint.setColor( Color.BLACK );
					paint.setStyle( Paint.Style.STROKE );
					paint.setStrokeWidth( 0 );
					canv.drawPath(facePath,paint);
				}
			}
		}
		canv.restore();
	}

	@Override
	protected Bitmap drawMoon( MoonPhase mp, Paint paint ) {
		// The moon is drawn in white without any shadow left on the shared paint by earlier
		// drawing.
		paint.setColor(Color.WHITE);
		paint.clearShadowLayer();
		return super.drawMoon( mp, paint );
	}

	@Override
	public void drawExtras(Canvas canv) {
		TextPaint textPaint  =  createTextPaint();

		// Draw numbers around the inside of a square clock or around a round clock
		canv.save();
		// Round faces are turned -120 degrees, and drawNumber undoes this for labels it moves to
		// the bottom edge.
		if( ! specs.isSquare)
			canv.rotate( -120, specs.centerX, specs.centerY );

		RectF numberArc = new RectF(specs.centerX-numberRadiusInner, specs.centerY-numberRadiusInner, specs.centerX+numberRadiusInner, specs.centerY+numberRadiusInner);
		if(specs.isCompassEnabled()) {
			// Compass faces get 8 labels, 30 arc degrees apart.
			for ( int h=0; h <8; h++) {
				drawNumber( canv, h,  h*30, numberArc, textPaint );
			}
		} else{
			// Lower numbers are drawn on the outer arc
			RectF textArcOuter = new RectF(specs.centerX-numberRadiusOuter, specs.centerY-numberRadiusOuter, specs.centerX+numberRadiusOuter, specs.centerY+numberRadiusOuter);
			// Inverted faces shift every label by 6 slots, so slot 0 shows 6.
			if ( specs.inverted ) {
				for ( int h=0; h <= 3; h++) {
					drawNumber( canv, h+6,  h*20, numberArc, textPaint );
				}
				// Slots 4 to 8 use negative angles, -160 to -80 (h=5 gives -140), on the larger
				// outer arc, where drawNumber's bottom-edge case can apply.
				for ( int h=4; h <= 8; h++) {
					drawNumber( canv, (h+6)%12,  (h-12)*20, textArcOuter, textPaint );
				}
				for ( int h=9; h < 12; h++) {
					drawNumber( canv, (h+6)%12,  h *20, numberArc, textPaint );
				}
			} else {
				for ( int h=0; h <= 3; h++) {
					drawNumber( canv, h,  h*20, numberArc, textPaint );
				}
				for ( int h=4; h <= 8; h++) {
					drawNumber( canv, h,  (h-12)*20, textArcOuter, textPaint );
				}
				for ( int h=9; h < 12; h++) {
					drawNumber( canv, h,  h *20, numberArc, textPaint );
				}
			}
		}

		canv.restore();

		// Draw dots between numbers
		float size = specs.radius;
		textPaint.setShadowLayer(shadowRadius,0.0f, shadowRadius, Color.BLACK & 0x80ffffff );
		float tickRadius = size * 0.015f;
		float hours = 0;
		if ( specs.isCompassEnabled()) {
			hours = 16;
		} else if ( specs.hourFormat == 24 ) {
			hours = 24;
		}
		for ( float h=0; h < hours; h++ ) {
			// Even slots hold labels, so a 24-hour face gets 12 dots.
			if ( (int)h % 2 == 0 ) continue;  // only odd positions

			// Skip dots next to long word labels
			if(specs.useWordLabels && (
					( (h == 11 || h == 13 ) && (specs.inverted ? twelveLabel : sixLabel).length() > 8 )
					|| ( (h == 1 || h == 23 ) && (specs.inverted ? sixLabel : twelveLabel).length() > 8 )
			))
				continue;

			// Example: h=1 with 24 slots gives 0.2618 radians, 15 degrees.
			final float radian = h *2*(float)Math.PI/hours;
			float tx, ty;
			ty = specs.getY( radian, numberRadius );

			// On a wide canvas a dot that would cross the bottom edge moves up to a third of a
			// threshold above it and keeps its angle through tan.
			if( specs.height < specs.width && ty + tickRadius > specs.height )  {
				// keep the dot on the canvas
				ty = specs.height-(detailThreshold/3);
				tx = specs.centerX-(ty-specs.centerY)* (float) Math.tan( radian );
			} else {
				tx = specs.getX(radian, numberRadius);
			}
			canv.drawCircle( tx, ty, tickRadius, textPaint );
		}

		// Draw "morning" or "evening" text label under center cap
		textPaint.setShadowLayer(shadowRadius,0.0f, shadowRadius, Color.BLACK & 0x80ffffff );
        // Example: bodyRadius 104.2 and threshold 23.6 put the text 80.6 above the center.
        if( specs.hourFormat == 12 && ! resources.getBoolean(BoolIds.HIDE_PRE_MI) )
		{
			float pmRadius = bodyRadius - detailThreshold ;
			CharSequence pmString = specs.dateTime.getHourOfDay() < 12? resources.getString(StringIds.MORNING): resources.getString(StringIds.EVENING);
			canv.drawText( pmString.toString(), specs.centerX, specs.centerY - pmRadius, textPaint );
		}
	}
	@Override
	public void updatePaths(float maxRadius) {
		if ( logConfig.enabled )Log.d("MaterialGraphics", "loadHands");
		// Outline width for burn-in ambient hands is one density unit.
		handOutlineWidth = specs.displayMetrics.density;

		// Example: radius 236 gives a minute half-width of 5.9 and a length of min(maxRadius,
		// 200); with the minute hand shown, the hour hand gets a half-width of 8.26 and a length
		// of 137.5.
		minuteHandHalfWidth = Math.max(2f, specs.radius*.025f);
		minuteHandLength2 = Math.min( maxRadius,secondHandLength*.9f);

		if ( specs.showMinuteHand ) {
			hourHandHalfWidth =	Math.max(2.5f, specs.radius *.035f);
			hourHandLength2 = minuteHandLength2 *.6875f;
		} else {
			hourHandHalfWidth =	Math.max(2f, specs.radius *.03f);
			hourHandLength2 = minuteHandLength2 * .75f;
		}

		// Hour hand
		if( handPath.isEmpty()) {
			handPath.moveTo(-hourHandHalfWidth, -hourHandLength2 * 0.15f);
			handPath.lineTo(-hourHandHalfWidth, hourHandLength2);
			handPath.lineTo(0, hourHandLength2 + hourHandHalfWidth * 2f);
			handPath.lineTo(hourHandHalfWidth, hourHandLength2);
			handPath.lineTo(hourHandHalfWidth, -hourHandLength2* 0.15f);
			handPath.close();
		}

		// Minute hand, only on bold faces
		if ( specs.showMinuteHand && facePath.isEmpty() ) {
			facePath.moveTo(-minuteHandHalfWidth, -minuteHandLength2 * 0.15f);
			facePath.lineTo(-minuteHandHalfWidth, minuteHandLength2);
			facePath.lineTo(0, minuteHandLength2 + minuteHandHalfWidth * 2f);
			facePath.lineTo(minuteHandHalfWidth, minuteHandLength2);
			facePath.lineTo(minuteHandHalfWidth, -minuteHandLength2 * 0.15f);
			facePath.close();
		}
	}  // end loadHands()
}
