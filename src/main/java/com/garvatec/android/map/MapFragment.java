/*
 * Shows a world map bitmap, built in the background by a MapRenderer, as a drawable that repeats
 * horizontally and can be panned and zoomed with drags, flings, pinches, double taps and zoom
 * buttons, with saved places, the Sun and the Moon drawn as marker views on top. All movement goes
 * through changeOffsets and setScale, which keep the shared fields mapXOffset, mapYOffset, mapSize
 * and currentScale consistent and then reposition every marker. onStart calls loadMap, whose
 * MapListener feeds partial and final bitmaps to drawMap; drawMap does nothing until onSizeChanged
 * has supplied a nonzero view height. Clock markers are loaded from the user database on a worker
 * thread and added on the UI thread. Time and selection broadcasts, and the layers menu, trigger
 * map reloads, label refreshes and marker selection.
 */
package com.garvatec.android.map;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockTimeFormatter;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.LocalZone;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UserDatabase;
import dev.raltelio.chrono.SavedPlace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.MapUtility;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.Utils.BackgroundTask;
import name.raltelio.common.VersionedWallpaperManager;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizeChangeListener;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.TitledDialogBuilder;
import name.raltelio.common.ui.ZoomControl;
import name.raltelio.common.ui.ZoomListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class MapFragment extends Fragment implements TimeChangeReceiver.TimeChangeListener, SizeChangeListener,
        View.OnTouchListener, ZoomListener,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Shared logging switch; every Log call in this class is made only when debugFlags.enabled is
     * set.
     */
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.loggingConfig;
    /**
     * Id last passed to selectMarker; static, so it is shared by every instance, and the reload
     * thread compares it with the stored selection to decide whether to pan.
     */
    private static Integer selectedId;
    private PrefsWrapper prefs;
    /**
     * Date in the device's default time zone, compared with localToday in updateLabel to decide
     * whether markers show a numeric date.
     */
    private org.joda.time.LocalDate today;
    /**
     * Date of the override time in the LocalZone time zone; refreshed with today in reloadClocks
     * and refreshMarkerLabels before labels are rebuilt.
     */
    private org.joda.time.LocalDate localToday;
    private ClockTimeFormatter timeFormatter;
    private DisplayMetrics displayMetrics;
    private Resources res;

    private TimeChangeBus timeBus;
    private GlobeActivity activity;
    /**
     * True between onStart and onStop; reloadClocks registers the time bus only while set, and
     * MarkerView.detach fades out only while set.
     */
    private boolean started;
    private ImageButton fullscreenButton;
    private View mapView;
    @Nullable
    private ScaledTiledDrawable mapDrawable;
    /**
     * Zoom buttons
     */
    private ZoomControl zoomControl;
    /**
     * Size of the root layout, set in onSizeChanged; both stay 0 until the first layout, and
     * drawMap bails out while the height is 0.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Limit on how far you can zoom out, computed from bitmap height at time of load
     */
    private float minScale = 1;
    /**
     * Limit on how far you can zoom in, set in onAttach
     */
    private float maxScale = 1;
    /**
     * Current size of map drawable
     */
    private PointF mapSize = new PointF(0, 0);
    /**
     * Horizontal offset, kept by changeOffsets within plus or minus one map width so the tiled
     * drawable repeats; the vertical offset is clamped instead.
     */
    private float mapXOffset = 0;
    private float mapYOffset = 0;
    private MapListener mapListener;
    /**
     * Map renderer
     */
    private MapRenderer mapRenderer;
    @Nullable
    private Bitmap mapBitmap = null;
    /**
     * Cached scale; 0 means none has been chosen yet, and loadMap resets it to 0 when the
     * projection changes so drawMap picks a fresh scale.
     */
    private float currentScale = 0;
    /**
     * Projection char of the last map loaded, compared in loadMap and saved in onStop; the initial
     * space differs from any projection char the renderer reports.
     */
    private char lastHeight = ' ';
    /**
     * Unscaled map width taken from the bitmap in drawMap; the height below is derived from it
     * through the renderer's aspect ratio, not read from the bitmap.
     */
    private float baseBitmapWidth;
    private float baseBitmapHeight;
    /**
     * Vertical shift recomputed by setScale from baseX and the scale; used in the y clamp of
     * changeOffsets and the y conversions.
     */
    private int baseY;
    /**
     * Set in drawMap as minus half the gap between renderer output height and base bitmap height,
     * e.g. output 1000 and base height 800 give -100.
     */
    private int baseX;
    /**
     * Sun and Moon marker views
     */
    private MarkerView sunMarker;
    private MarkerView moonMarker;
    /**
     * Sun position info
     */
    private AstroCalc.SunPosition sunInfo;
    /**
     * Whether Sun and Moon markers are shown
     */
    private boolean showMoon;
    private boolean showSun;
    /**
     * Clock markers, including sun and moon
     */
    private final Map<Integer, MarkerView> markers = new ConcurrentHashMap<>();
    /**
     * Kept so a new pan, a new zoom or a touch-down can cancel the running animation before
     * another starts.
     */
    private AnimatorSet panAnimator = null;
    private Animator zoomAnimator = null;
    private ImageButton layersButton;
    private MenuItem markersItem;
    private MenuItem sunriseItem;
    private MenuItem cityLightsItem;
    private MenuItem sunItem;
    private MenuItem dayItem;
    private Bitmap crosshairOn;
    private Bitmap crosshairOff;
    private MenuItem seaItem;
    private MenuItem iceItem;
    private MenuItem nightItem;
    private PopupMenu layersMenu;
    /**
     * Shared with onTouch and ScaleListener, which set its canFling flag before GestureDetector
     * delivers a fling.
     */
    private GestureListener gestureListener = new GestureListener();
    private FlingTask flingTask;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Center of zoom action
     */
    private PointF zoomCenter = new PointF(0, 0);
    private float touchX;
    private float touchY;
    private SizedRelativeLayout rootLayout;
    private MenuItem labelsItem;
    private MenuItem cloudsItem;
    private MenuItem moonItem;
    /**
     * Map point at the view center with the scale stored in its altitude, set by
     * onSaveInstanceState; drawMap restores scale and center from it once and then clears it.
     */
    public static Location savedLocation;

    /**
     * Enable/disable buttons according to min and max scale
     */
    private void updateZoomButtons() {
        if (debugFlags.enabled) Log.v("MapFragment", "updateZoomButtonsEnabled");
        // currentScale() reads the drawable's scale when one exists, so the buttons follow pinch
        // and animated zooms as well.
        zoomControl.setZoomOutEnabled(currentScale() > minScale);
        zoomControl.setZoomInEnabled(currentScale() < maxScale);
    }

    /**
     * Zooms around a given screen point by storing it as zoomCenter before doZoom reads it.
     */
    private void zoomAt(float factor, float centerX, float centerY) {
        zoomCenter = new PointF(centerX, centerY);
        doZoom(factor);
    }

    private void zoomAtCenter(float factor) {
        zoomAt(factor, viewWidth/2f, viewHeight/2f);
    }

    /**
     * @param target   target zoom
     * @param center   focus point
     * @param duration animation duration
     */
    private void animateZoom(float target, PointF center, long duration) {
        if (debugFlags.enabled) Log.d("MapFragment", "zoomTo() called with: target = [" + target + "], center = [" + center +
                "], duration = [" + duration + "]");
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomCenter = center;
        // ObjectAnimator finds getZoom and setZoom by the property name "zoom"; each frame calls
        // setZoom with an absolute scale, which becomes a relative factor for doZoom.
        zoomAnimator = ObjectAnimator.ofFloat(this, "zoom", getZoom(), target);
        zoomAnimator.setDuration(duration);
        if (duration < 500) {
            zoomAnimator.setInterpolator(new LinearInterpolator());
        } else {
            zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        zoomAnimator.start();
    }

    static Integer getSelectedId() {
        return selectedId;
    }

    /**
     * Shift map offsets and reposition markers
     * @param xOffset x offset
     * @param yOffset y offset
     */
    private void changeOffsets(float xOffset, float yOffset) {
        if (debugFlags.enabled) Log.v("MapFragment", "changeOffsets " + xOffset +
                ", " + yOffset + " / " + (xOffset / yOffset));
        // adjust x offset, repeating; no max allowed
        if (xOffset != 0 && !Float.isNaN(xOffset) && mapSize.x > 0) {
            mapXOffset += xOffset;
            // Wrapping example: width 2000, offset 1900, delta 300 gives 2200, which becomes 200.
            while (mapXOffset > mapSize.x) {
                mapXOffset -= mapSize.x;
            }
            while (mapXOffset < -mapSize.x) {
                mapXOffset += mapSize.x;
            }
            if (mapDrawable != null) {
                mapDrawable.offsetX = mapXOffset;
            }
        }
        // adjust y offset, within limits
        if (yOffset != 0 && !Float.isNaN(yOffset)) {
            // Clamp example: view height 1000, map height 1500, baseY -100 give a lower bound of
            // 1000 - 1500 + 100 = -400, so the offset stays in [-400, 0] and the map never leaves
            // a gap.
            mapYOffset = Math.min(0, Math.max((viewHeight - mapSize.y - baseY), yOffset + mapYOffset));
            if (mapDrawable != null) {
                mapDrawable.offsetY = mapYOffset;
            }
        }
        // redraw
        mapView.invalidate();
        for (MarkerView marker : markers.values()) {
            marker.updatePosition();
        }
    }

    /**
     * Remove clock markers from map view (keeping Sun and Moon markers)
     */
    private void removeClockMarkers() {
        for (MarkerView marker : markers.values()) {
            if (marker != sunMarker && marker != moonMarker) {
                removeMarker(marker);
            }
        }
    }

    /**
     * Zoom by a particular factor
     * @param factor factor difference
     */
    private void doZoom(float factor) {
        float current = currentScale();
        // don't zoom in/out past limits
        if (factor > 1 && current >= maxScale || factor < 1 && current <= minScale) {
            return;
        }
        float xo = mapXOffset - zoomCenter.x;
        float yo = mapYOffset - zoomCenter.y;
        setScale(Math.max(minScale, Math.min(maxScale, current * factor)));
        changeOffsets((xo * factor) - xo, (yo * factor) - yo);
        if (debugFlags.enabled) Log.d("MapFragment", "doZoom: " + factor + " => " + currentScale());
        updateZoomButtons();
    }

    /**
     * Map drawing done; initialize drawable
     */
    private void drawMap() {
        // Requires a measured view, a usable bitmap and an inflated layout; onSizeChanged calls
        // this again once the height is known.
        if (viewHeight == 0 || !BitmapUtility.isValid(mapBitmap) || mapView == null || rootLayout == null) {
            if (debugFlags.enabled) Log.v("MapFragment", "bailing out of drawMap");
            return;
        }
        if (debugFlags.enabled) Log.d("MapFragment", "drawMap");
        mapView.setBackgroundResource(0);
        // A fresh drawable each call, because progress updates deliver a different bitmap each
        // time.
        mapDrawable = new ScaledTiledDrawable(res, mapBitmap);
        // Longitudes repeat, so x tiles; latitudes do not, so y clamps to the edge pixels.
        mapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        mapDrawable.setTileModeY(Shader.TileMode.CLAMP);
        mapDrawable.offsetX = mapXOffset;
        mapDrawable.offsetY = mapYOffset;
        int bitmapWidth = mapBitmap.getWidth();
        // The current scale is kept only while the bitmap width matches the recorded base width
        // and the scale is above the minimum; otherwise the base sizes and minimum are computed
        // again.
        if (currentScale > minScale && bitmapWidth == baseBitmapWidth && currentScale != 0) {
            mapDrawable.scale = currentScale;
        } else {
            // Base height comes from the renderer's aspect ratio: scaled size 2048 by 1024 with a
            // 1024-wide bitmap gives a base height of 512.
            float ratio = (float) mapRenderer.scaledHeight / mapRenderer.scaledWidth;
            baseBitmapWidth = bitmapWidth;
            baseBitmapHeight = baseBitmapWidth * ratio;
            // compute base y offset
            baseX = -(mapRenderer.outputHeight - (int)baseBitmapHeight) / 2;
            // Minimum scale makes the map exactly fill the view height, e.g. view height 1024 over
            // base height 512 gives 2.
            minScale = viewHeight /baseBitmapHeight;
            if (debugFlags.enabled) Log.d("MapFragment", "Scale range set to " + minScale + " - " + maxScale);
            float scale;
            // A nonzero altitude on the saved location carries a scale from onSaveInstanceState;
            // without one, the map is fitted to the view width but never below the minimum.
            if (savedLocation != null && savedLocation.getAltitude() != 0) {
                scale = (float) savedLocation.getAltitude();
                scale = Math.max(minScale, Math.min(maxScale, scale));
            } else {
                scale = Math.max(minScale, viewWidth / baseBitmapWidth);
            }
            setScale(scale);
        }
        mapView.setBackground(mapDrawable);
        // Moon position is only computed when the Moon is shown; it is used only inside the
        // showMoon branch below.
        AstroCalc.MoonPosition moonPos = showMoon? new AstroCalc.MoonPosition(mapRenderer.getTimeMillis(), null) : null;
        // Compute and cache Sun and Moon marks
        removeMarker(sunMarker);
        sunMarker = new MarkerView(sunInfo.getLocation(),
                BitmapFactory.decodeResource(res, R.drawable.noon_sun_classic));
        markers.put(-1, sunMarker);
        if (showMoon) {
            removeMarker(moonMarker);
            moonMarker = new MarkerView(moonPos.getLocation(), null);
            markers.put(-2, moonMarker);
            MoonPhase phase = new MoonPhase(mapRenderer.getTimeMillis());
            // Icon edge of 17 density-independent units, converted to pixels with the renderer's
            // density.
            float iconSize = 17.0f* mapRenderer.density;
            Bitmap output = Bitmap.createBitmap((int)iconSize, (int)iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Draws a filled disc in the placeholder color, which is passed with a rotation and
            // floored radius to phase.shadowBitmap to form the Moon icon.
            paint.setColor(MapGraphics.placeholderColor);
            float x = iconSize /2;
            float y = iconSize /2;
            float radius = iconSize /2;
            canvas.drawCircle(x, y, radius, paint);
            float rotateRelativeToSun;
            // pretend the sun is in the same quadrant of the world as the moon, if possible
            float simulatedSunX = sunMarker.screenPos.x;
            // right side of world, sun on left
            if (moonMarker.screenPos.x - sunMarker.screenPos.x > mapSize.x/2f) {
                simulatedSunX += mapSize.x;
            } else
            // left side of world
            if (sunMarker.screenPos.x - moonMarker.screenPos.x > mapSize.x/2f) {
                simulatedSunX -= mapSize.x;
            }
            // The rotation is the angle from the Sun to the Moon given by atan2 of the x and y
            // differences; the two phase halves differ by 180 degrees.
            if (phase.phase > .5) {
                rotateRelativeToSun = (float) -Math.toDegrees(Math.atan2(
                        moonMarker.screenPos.x - simulatedSunX,
                        moonMarker.screenPos.y - sunMarker.screenPos.y));
            } else {
                rotateRelativeToSun = 180 - (float) Math.toDegrees(Math.atan2(
                        moonMarker.screenPos.x - simulatedSunX,
                        moonMarker.screenPos.y - sunMarker.screenPos.y));
            }
            moonMarker.setIcon(phase.shadowBitmap(output, false, rotateRelativeToSun,
                    (float) Math.floor(radius)));
        }
        // Sun marker shows only when the sun preference is on and the renderer has layer 64.
        if (sunMarker != null) {
            sunMarker.setVisibility((showSun && mapRenderer.hasLayer(64))?
                    View.VISIBLE : View.GONE);
        }
        // Places the saved point at the view center; clearing the field makes this happen only on
        // the first draw after restore.
        if (savedLocation != null) {
            PointF position = toScreenPoint(savedLocation);
            setMapXOffset(viewWidth /2f - position.x);
            setMapYOffset(viewHeight /2f - position.y);
            savedLocation = null;
        }
    }


    /**
     * Convert a screen point to a map location
     * @param screenX x-coordinate on screen
     * @param screenY y-coordinate on screen
     * @return location at that point, or null if no map renderer exists
     */
    private Location getLocationAt(float screenX, float screenY) {
        if (mapRenderer == null) {
            return null;
        }
        float adjustedY = screenY - (currentScale() * -2 * baseX + baseY);
        return LocationUtils.createLocationWithoutAltitude(
                MapUtility.yToLatitude(mapSize, adjustedY - mapYOffset, mapRenderer.projection),
                MapUtility.xToLongitude(mapSize,screenX - mapXOffset), null);
    }

    /**
     * Read by the zoom ObjectAnimator through reflection; the Keep annotation stops code shrinking
     * from removing it.
     */
    @Keep
    private float getZoom() {
        return currentScale();
    }

    /**
     * Adjust Zoom control focus if current clock is in view
     * @param defaultFocus focus if not moving
     * @return adjusted focus
     */
    private PointF adjustFocus(PointF defaultFocus) {
        PointF focus;
        // only consider adjusting anything if a clock is selected
        Integer selectedId = ClockUtils.getSelectedId();
        MarkerView marker = selectedId == null ? null : markers.get(selectedId);
        if (marker != null && marker.getClock() != null) {
            if (marker.getClock().isCoordinateOnly()) {
                focus = toScreenPoint(marker.getClock().getLocation());
            } else {
                focus = null;
            }
        } else {
            focus = null;
        }
        if (focus == null || focus.x < 0 || focus.x > viewWidth || focus.y < 0 || focus.y > viewHeight) {
            focus = defaultFocus;
        }
        return focus;
    }

    /**
     * Compute pan offsets to animate to a certain lon/lat; also to fix errors
     * @param location target lon/lat
     * @return point (XY) of new X/Y offsets
     */
    private PointF computePanOffset(Location location) {
        PointF position = toScreenPoint(location);
        PointF target = new PointF(viewWidth /2f - (position.x - mapXOffset), viewHeight /2f - ((position.y - mapYOffset)));
        // Shifts the x target by whole map widths so the pan covers at most half a width: width
        // 2000, current offset 0, target 1500 becomes -500.
        while (mapSize.x > 0 && Math.abs(target.x- mapXOffset) > mapSize.x /2) {
            target.x -= mapSize.x * Math.signum(target.x- mapXOffset);
        }
        return target;
    }

    /**
     * The drawable's scale wins whenever a drawable exists; the field keeps the last value after
     * clearMap drops the drawable.
     */
    private float currentScale() {
        if (mapDrawable != null) {
            currentScale = mapDrawable.scale;
        }
        return currentScale;
    }

    /**
     * Fade out all clock markers
     */
    private void fadeMarkers(long duration) {
        for (MarkerView marker : markers.values()) {
            if (marker.getClock() != null) {
                marker.fadeOut(duration);
            }
        }
    }

    /**
     * Add marker for a {@link SavedPlace}
     * @param location clock to add
     */
    @UiThread
    private void addMarker(SavedPlace location) {
        MarkerView marker = new MarkerView(location.getLocation(), null);
        marker.setTag(location);
        marker.setOnClickListener(this);
        marker.setIcon(crosshairOff);
        marker.updateLabel();
        markers.put(location.getPlaceId(), marker);
    }

    /**
     * Reload clock markers from the database on a background thread
     */
    private void reloadClocks() {
        if (started) {
            timeBus.register(getContext());
        }
        new Thread(new Runnable() {
            // Pans only when the stored selection differs from the given id; the comparison is
            // made before selectMarker updates the static field.
            private void updateSelection(Integer oldId) {
                MarkerView newMarker;
                boolean newSelection = !Objects.equals(MapFragment.getSelectedId(), oldId);
                newMarker = selectMarker(oldId);
                if (newSelection) {
                    panTo(newMarker.location);
                }
            }

            // Runs on the UI thread after the query; leftovers hold clock markers that matched no
            // row, and the Sun and Moon markers are spared.
            private void finishReload(ArrayList<MarkerView> leftovers, int count) {
                for (MarkerView marker : leftovers) {
                    if (marker != sunMarker && marker != moonMarker) {
                        removeMarker(marker);
                    }
                }
                for (MarkerView marker : markers.values()) {
                    marker.updatePosition();
                    marker.updateLabel();
                }
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) fullscreenButton.getLayoutParams();
                // In layout mode 1 with at most one marker or a hidden panel, the fullscreen
                // button moves to the top end under the layers button; otherwise it sits at the
                // top start.
                if (GlobeActivity.getLayoutMode() == 1 && (count <= 1 || GlobeActivity.getPanelVisibility() == View.GONE)) {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.layers);
                } else {
                    layoutParams.removeRule(RelativeLayout.BELOW);
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                fullscreenButton.setLayoutParams(layoutParams);
                fullscreenButton.setVisibility(View.VISIBLE);
            }

            @Override
            public synchronized void run() {
                long timeMillis = ClockUtils.getOverrideTimeMillis();
                // Both dates are refreshed before any label is built, since updateLabel compares
                // them.
                today = new org.joda.time.LocalDate();
                localToday = new org.joda.time.LocalDate(timeMillis,
                        LocalZone.Companion.getTimeZone(activity));
                // Starts as a snapshot of all markers; each place that matches an existing marker
                // removes that marker, so whatever remains has no row.
                ArrayList<MarkerView> leftovers = new ArrayList<>(markers.size());
                leftovers.addAll(markers.values());
                Integer selectedId = ClockUtils.getSelectedId();
                int count = 0;
                try (Cursor cursor = UserDatabase.Companion.getInstance(activity).queryAllZones()) {
                    while (cursor.moveToNext()) {
                        SavedPlace location = UserDatabase.Companion.createZone(activity, cursor, null);
                        Integer placeId = location == null ? null : location.getPlaceId();
                        // Only places with coordinates get markers; rows that yield no place are
                        // skipped.
                        if (placeId != null && location.isCoordinateOnly()) {
                            MarkerView oldMarker = markers.get(placeId);
                            if (oldMarker == null) {
                                addMarkerOnUi(location);
                            } else {
                                final MarkerView marker = oldMarker;
                                leftovers.remove(marker);
                                marker.setClock(location);
                                // View animation is started on the UI thread because this runs on
                                // the worker thread.
                                activity.runOnUiThread(() -> marker.fadeIn(250));
                            }
                            // selectedId was read once before the loop, so every row is compared
                            // with the same selection.
                            if (placeId.equals(selectedId)) {
                                activity.runOnUiThread(() -> updateSelection(selectedId));
                            }
                            count++;
                        }
                    }
                }
                // Copied into a final local so the lambda can capture it.
                final int resultCount = count;
                activity.runOnUiThread(() -> finishReload(leftovers, resultCount));
            }
        }).start();
    }

    /**
     * Creates a new renderer sized to the wallpaper dimensions, so preference changes saved before
     * this call are seen by the next map request.
     */
    private void createMapRenderer() {
        Point dimens = VersionedWallpaperManager.getSize(activity);
        mapRenderer = new MapRenderer(activity, prefs, 0, 7,
                        dimens.x, dimens.y, 5);
    }

    /**
     * Marker adding to run on UI thread
     */
    private void addMarkerOnUi(SavedPlace location) {
        activity.runOnUiThread(() -> addMarker(location));
    }

    /**
     * Pan to location by animation
     * @param location location to show
     */
    private void panTo(Location location) {
        if (location != null) {
            PointF target = computePanOffset(location);
            if (debugFlags.enabled) Log.d("MapFragment", "panTo, target = " + target + ", mapXOffset = " + mapXOffset);
            List<Animator> animators = new ArrayList<Animator>(2);
            animators.add(ObjectAnimator.ofFloat(this, "mapXOffset",
                    mapXOffset, target.x));
            animators.add(ObjectAnimator.ofFloat(this, "mapYOffset",
                    mapYOffset, target.y));
            if (panAnimator != null) {
                panAnimator.cancel();
            }
            panAnimator = new AnimatorSet();
            panAnimator.playTogether(animators);
            panAnimator.setDuration(1000);
            panAnimator.start();
        }
    }

    /**
     * Draw map with current parameters
     */
    private void reloadMap() {
        if (debugFlags.enabled) Log.d("MapFragment", "reloadMap");
        showSun = prefs.getBooleanRes("sun", R.bool.pref_sun_default);
        showMoon = prefs.getBooleanRes("moon", R.bool.pref_moon_default);
        if (mapListener != null) {
            mapListener.release(true);
        }
        loadMap();
    }

    /**
     * Animator setter that turns an absolute offset into a delta, so the wrapping and clamping in
     * changeOffsets still apply.
     */
    @Keep
    private void setMapXOffset(float offset) {
        float dx = offset - mapXOffset;
        changeOffsets(dx, 0);
    }

    @Keep
    private void setMapYOffset(float offset) {
        float dy = offset - mapYOffset;
        changeOffsets(0, dy);
    }

    /**
     * Converts the animator's absolute scale into a factor, e.g. current 2 and target 3 give 1.5.
     */
    @Keep
    private void setZoom(float newScale) {
        if (debugFlags.enabled) Log.d("MapFragment", "setZoom() called with: value = [" + newScale + "]");
        doZoom(newScale/currentScale());
    }

    /**
     * Remove marker View from screen and map
     * @param marker marker to remove
     */
    private void removeMarker(MarkerView marker) {
        if (marker != null) {
            markers.values().remove(marker);
            marker.detach();
        }
    }

    /**
     * Marks the given marker selected and every other clock marker unselected; keys below 0 (Sun,
     * Moon) are skipped. Returns null when the id is null or unknown, and stores the id in the
     * static field.
     */
    private MarkerView selectMarker(Integer itemId) {
        MarkerView selectedMarker = itemId == null? null : markers.get(itemId);
        if (selectedMarker != null) {
            selectedMarker.setSelected(true);
        }
        for (int id : markers.keySet()) {
            if (id >= 0) {
                MarkerView oldMarker = markers.get(id);
                if (oldMarker != null && oldMarker != selectedMarker) {
                    oldMarker.setSelected(false);
                }
            }
        }
        selectedId = itemId;
        return selectedMarker;
    }

    /**
     * Does nothing until drawMap has set base sizes and a valid bitmap exists. Example: base 1000
     * by 500, baseX -100, scale 2, bitmap height 600 give map height 1000, (1000 - 1200) / 2 =
     * -100, and baseY = -200 - 100 = -300.
     */
    private void setScale(float scale) {
        if (debugFlags.enabled) Log.d("MapFragment", "setScale: " + scale);
        if (baseBitmapWidth <= 0 || baseBitmapHeight <= 0 || !BitmapUtility.isValid(mapBitmap)) {
            return;
        }
        mapSize.x = baseBitmapWidth * scale;
        mapSize.y = baseBitmapHeight * scale;
        baseY = (int) (baseX * scale + Math.min(0, (mapSize.y - mapBitmap.getHeight()*scale)/2));
        currentScale = scale;
        if (mapDrawable != null) {
            mapDrawable.scale = scale;
        }
    }

    /**
     * Show all clock markers
     */
    private void showMarkers(long duration) {
        for (MarkerView marker : markers.values()) {
            if (marker.getClock() != null) {
                marker.fadeIn(duration);
            }
        }
    }

    /**
     * Map-relative x is wrapped into [0, mapSize.x] before the y shift is added; with scale 2,
     * baseX -100 and baseY -300 the shift is 400 - 300 = 100.
     */
    private PointF toScreenPoint(Location location) {
        PointF screemPoint = new PointF(mapXOffset + MapUtility.longitudeToX(mapSize, location.getLongitude()),
                mapYOffset + MapUtility.latitudeToY(mapSize, location.getLatitude(), mapRenderer.projection));
        while(screemPoint.x > mapSize.x) {
            screemPoint.x -= mapSize.x;
        }
        while(screemPoint.x < 0) {
            screemPoint.x += mapSize.x;
        }
        screemPoint.y += (currentScale() * -2 * baseX + baseY);
        return screemPoint;
    }

    /**
     * The preference is written first so the renderer created next sees it. Labels and markers
     * only need a new renderer plus a marker update; every other layer redraws the whole map and
     * flags the activity.
     */
    private void setLayerEnabled(String id, boolean enabled) {
        prefs.putValue(id, enabled);
        switch (id) {
            case "labels":
                createMapRenderer();
                refreshMarkerLabels();
                break;
            case "markers":
                createMapRenderer();
                if (enabled) {
                    reloadClocks();
                }
                else {
                    removeClockMarkers();
                }
                break;
            default:
                reloadMap();
                activity.layersChanged = true;
                break;
        }
    }

    /**
     * Updates the dates before relabelling, since labels depend on them; Sun and Moon markers have
     * no labels.
     */
    private void refreshMarkerLabels() {
        long timeMillis = ClockUtils.getOverrideTimeMillis();
        localToday = new org.joda.time.LocalDate(timeMillis,
                LocalZone.Companion.getTimeZone(activity));
        today = new org.joda.time.LocalDate();
        for (MarkerView marker : markers.values()) {
            if (marker != null && marker != sunMarker && marker != moonMarker) {
                marker.updateLabel();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (debugFlags.enabled) Log.d("MapFragment", "onSizeChanged " + w + "x" + h + ", mapDrawable = " + mapDrawable);
        viewWidth = w;
        viewHeight = h;
        if (h != oldh) {
            if (mapDrawable == null) {
                drawMap();
            } else if (oldw > displayMetrics.widthPixels/4 && oldh > displayMetrics.heightPixels/4
                    && baseBitmapWidth > 0 && baseBitmapHeight > 0) {
                minScale = h / baseBitmapHeight;
                if (debugFlags.enabled) Log.v("MapFragment", "Scale range updated to " + minScale + " - " + maxScale);
                // handle any display change
                PointF focus = new PointF(oldw/2f, oldh/2f);
                // Outside fullscreen the zoom stays centered on the selected clock if it is
                // visible.
                if (!activity.fullscreen) {
                    focus = adjustFocus(focus);
                }
                zoomAt(h/(float) oldh, focus.x, focus.y);
            }
            // Fullscreen hides the buttons and clock markers; leaving a size at least as large as
            // the display shows them again.
            if (activity.fullscreen) {
                layersButton.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.GONE);
                fadeMarkers(0);
                mapView.postInvalidate();
            } else if (oldw >= displayMetrics.widthPixels && oldh >= displayMetrics.heightPixels) {
                layersButton.setVisibility(View.VISIBLE);
                // Multi-window mode, available from API 24, hides the fullscreen button.
                if (Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode()) {
                    fullscreenButton.setVisibility(View.GONE);
                } else {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
                showMarkers(0);
            }
        }
    }

    /**
     * Drops the drawable and lets the listener free its bitmap; mapBitmap is cleared only when a
     * listener exists.
     */
    public void clearMap() {
        mapView.setBackgroundResource(0);
        mapDrawable = null;
        if (mapListener != null) { // free any cached bitmap
            mapListener.release(true);
            mapBitmap = null;
        }
        // Only a hint to the runtime to collect the released bitmap memory.
        System.gc();
    }

    @Override
    public void onZoom(boolean zoomIn) {
        PointF zoomFocus = adjustFocus(new PointF(viewWidth/2f, viewHeight/2f));
        if (zoomIn) {
            animateZoom(getZoom()/.67f, zoomFocus, zoomControl.getZoomSpeed());
        } else {
            animateZoom(getZoom()*.67f, zoomFocus, zoomControl.getZoomSpeed());
        }
    }

    @Override
    public void onTimeChanged2(String action, Bundle extras) {
        if (debugFlags.enabled) Log.d("MapFragment", "onTimeChanged, action = " + action);
        switch (action) {
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_TIME_CHANGED:
                reloadMap();
                // Labels are refreshed whenever any clock marker key (id >= 0) is present.
                for (Integer id : markers.keySet()) {
                    if (id >= 0) {
                        refreshMarkerLabels();
                    }
                }
                break;
            // The old marker is removed here while its replacement is loaded on a worker thread
            // and added later through addMarkerOnUi, only when the place has coordinates.
            case "app.terratime.action.CLOCK_CHANGED": {
                final int clockId = extras.getInt("clock_luid", -1);
                if (clockId > -1) {
                    new Thread(new Runnable() {
                        @Override
                        public synchronized void run() {
                            SavedPlace place = UserDatabase.Companion.getInstance(activity).loadZone(activity, clockId);
                            if (place != null && place.isCoordinateOnly()) {
                                addMarkerOnUi(place);
                            }
                        }
                    }).start();
                    removeMarker(markers.get(clockId));
                }
                break;
            }
            // Pans only when the marker is not already selected; an id without a marker clears the
            // selection, and -1 is ignored.
            case "selection_changed": {
                int clockId = extras.getInt("selected_id", -1);
                if (clockId > -1) {
                    MarkerView marker = markers.get(clockId);
                    if (marker != null) {
                        boolean newSelection = !marker.isSelected();
                        if (newSelection) {
                            panTo(marker.location);
                        }
                        selectMarker(clockId);
                    } else {
                        selectMarker(null);
                    }
                }
                break;
            }
            // synchronize selection
            case "selection_confirmed": {
                int clockId = extras.getInt("selected_id", -1);
                if (clockId > -1) {
                    MarkerView marker = markers.get(clockId);
                    if (marker != null) {
                        selectMarker(clockId);
                        panTo(marker.location);
                    }
                }
                break;
            }
            // As the last case it needs no break.
            case "app.terratime.action.CLOCK_DELETED": {
                for (int clockId : extras.getIntArray("deleted_ids")) {
                    removeMarker(markers.get(clockId));
                }
            }
        }
    }

    /**
     * Draw map asynchronously
     */
    public void loadMap() {
        if (debugFlags.enabled) Log.d("MapFragment", "loadMap");
        createMapRenderer();
        char projection = mapRenderer.projection;
        if (projection != lastHeight) {
            currentScale = 0;
        }
        lastHeight = projection;
        mapRenderer.clearSunPosition();
        mapListener = new MapListener();
        MapGraphics.requestMap(mapRenderer, mapListener);
        sunInfo = mapRenderer.getSunPosition();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (GlobeActivity) context;
        timeFormatter = new ClockTimeFormatter(activity);
        prefs = new PrefsWrapper(activity);
        res = getResources();
        displayMetrics = res.getDisplayMetrics();
        maxScale = 1.6f*displayMetrics.density;
        timeBus = new TimeChangeBus(this, 65535);
        gestureDetector = new GestureDetector(activity, gestureListener);
        scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
        crosshairOn = BitmapFactory.decodeResource(res, R.drawable.crosshair_24dp_enabled);
        crosshairOff = BitmapFactory.decodeResource(res, R.drawable.crosshair_24dp_disabled);
    }

    @Override
    public void onClick(final View view) {
        // reject taps on faded views
        if (view.getAlpha() < .01f) {
            return;
        }
        if (view instanceof MarkerView && view.getTag() instanceof SavedPlace) {
            // select or display marker label
            Integer itemId = ((SavedPlace) view.getTag()).getPlaceId();
            selectMarker(itemId);
            ClockUtils.setSelectedId(activity, itemId);
        } else if (view == fullscreenButton) {
            activity.toggleFullscreen();
        } else if (view == layersButton) {
            // Labels can be chosen only while markers (layer 512) are on.
            if (mapRenderer.hasLayer(512)) {
                markersItem.setChecked(true);
                labelsItem.setChecked(mapRenderer.hasLayer(1024));
                labelsItem.setEnabled(true);
            } else {
                markersItem.setChecked(false);
                labelsItem.setChecked(false);
                labelsItem.setEnabled(false);
            }
            cloudsItem.setChecked(mapRenderer.hasLayer(8));
            moonItem.setChecked(showMoon);
            seaItem.setChecked(!mapRenderer.hasLayer(2));
            iceItem.setChecked(mapRenderer.hasLayer(4));
            nightItem.setChecked(mapRenderer.hasLayer(16));
            if (mapRenderer.hasLayer(64)) {
                dayItem.setChecked(true);
            } else {
                dayItem.setChecked(false);
                sunItem.setChecked(false);
            }
            sunriseItem.setChecked(mapRenderer.hasLayer(256));
            sunItem.setChecked(showSun);
            cityLightsItem.setChecked(mapRenderer.hasLayer(32));
            // Day and night cannot both be off: with night off, day is forced on and locked and
            // city lights and sunrise are turned off; with day off, night is forced on and the Sun
            // is turned off; with both on, every option is enabled.
            if (!nightItem.isChecked()) {
                dayItem.setChecked(true);
                dayItem.setEnabled(false);
                sunItem.setEnabled(true);
                cityLightsItem.setChecked(false);
                cityLightsItem.setEnabled(false);
                sunriseItem.setEnabled(false);
                sunriseItem.setChecked(false);
            } else if (!dayItem.isChecked()) {
                nightItem.setChecked(true);
                nightItem.setEnabled(false);
                cityLightsItem.setEnabled(true);
                sunItem.setChecked(false);
                sunItem.setEnabled(false);
                sunriseItem.setEnabled(false);
                sunriseItem.setChecked(false);
            } else {
                nightItem.setEnabled(true);
                dayItem.setEnabled(true);
                cityLightsItem.setEnabled(true);
                sunItem.setEnabled(true);
                sunriseItem.setEnabled(true);
            }
            layersMenu.show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) Log.d("MapFragment", "onCreate");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (debugFlags.enabled) Log.d("MapFragment", "onCreateView");
        rootLayout = (SizedRelativeLayout) inflater.inflate(R.layout.map_fragment, container, false);
        rootLayout.setSizeChangeListener(this);
        rootLayout.setOnTouchListener(this);
        mapView = rootLayout.findViewById(R.id.map);
        View adContainer = activity.findViewById(R.id.ad_container);
        if (adContainer != null) {
            onEvent(new ResizeEvent(adContainer.getWidth(), adContainer.getHeight()));
        }
        // initialize zoom control
        zoomControl = rootLayout.findViewById(R.id.zoom_controls);
        zoomControl.setZoomListener(this);
        // Launch mode 9 keeps the zoom controls permanently visible.
        if (GlobeActivity.launchMode == 9) {
            // keep zoom controls showing in this map mode
            zoomControl.showControls();
            zoomControl.setAutoDismiss(false);
        }
        fullscreenButton = rootLayout.findViewById(R.id.fullscreen);
        if (BaseApplication.isNook) {
            fullscreenButton.setVisibility(View.GONE);
        } else {
            fullscreenButton.setOnClickListener(this);
        }
        layersButton = rootLayout.findViewById(R.id.layers);
        layersButton.setOnClickListener(this);
        layersMenu = new PopupMenu(activity, layersButton);
        layersMenu.inflate(R.menu.menu_map_layers);
        layersMenu.setOnMenuItemClickListener(this);
        Menu menu = layersMenu.getMenu();
        markersItem = menu.findItem(R.id.menu_markers);
        labelsItem = menu.findItem(R.id.menu_labels);
        seaItem = menu.findItem(R.id.menu_sea);
        iceItem = menu.findItem(R.id.menu_ice);
        nightItem = menu.findItem(R.id.menu_night);
        cityLightsItem = menu.findItem(R.id.menu_citylights);
        dayItem = menu.findItem(R.id.menu_day);
        sunItem = menu.findItem(R.id.menu_sun);
        sunriseItem = menu.findItem(R.id.menu_sun_riset);
        cloudsItem = menu.findItem(R.id.menu_clouds);
        moonItem = menu.findItem(R.id.menu_moon);
        // Registered here and unregistered in onDestroyView, matching the view's lifetime.
        EventBus.getDefault().register(this);
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        removeClockMarkers();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Adjust bottom padding to match a resize event
     * @param event {@link ResizeEvent} with width and height
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResizeEvent event) {
        if (debugFlags.enabled) Log.d("MapFragment", "onEvent() called with: ResizeEvent = [" + event + "]");
        if (GlobeActivity.getLayoutMode() == 0 && rootLayout != null
                && event.getHeight() != rootLayout.getPaddingBottom()) {
            rootLayout.setPadding(0, rootLayout.getPaddingTop(), 0, event.getHeight());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean enabled = !item.isChecked();
        String keyId = "";
        switch (item.getItemId()) {
            case R.id.menu_markers:
                keyId = "markers";
                break;
            case R.id.menu_labels:
                keyId = "labels";
                break;
            case R.id.menu_day:
                keyId = "day";
                break;
            case R.id.menu_night:
                keyId = "shadow";
                break;
            case R.id.menu_citylights:
                keyId = "citylights";
                break;
            case R.id.menu_sea:
                keyId = "sea";
                break;
            case R.id.menu_ice:
                keyId = "ice";
                break;
            case R.id.menu_atmo:
                keyId = "atmo";
                break;
            case R.id.menu_clouds:
                keyId = "clouds";
                break;
            case R.id.menu_moon:
                keyId = "moon";
                break;
            case R.id.menu_stars:
                keyId = "stars";
                break;
            case R.id.menu_sun:
                keyId = "sun";
                break;
            case R.id.menu_sun_riset:
                keyId = "sun_riset";
                break;
        }
        if (!TextUtils.isEmpty(keyId)) {
            setLayerEnabled(keyId, enabled);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        if (debugFlags.enabled) Log.d("MapFragment", "onResume");
        super.onResume();
        activity.setToolbarTitle(R.string.map);
        prefs.putValue("last_activity", 1);
        if (baseBitmapWidth > 0 && baseBitmapHeight > 0) {
            minScale = viewHeight / baseBitmapHeight;
            zoomAtCenter(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (debugFlags.enabled) Log.d("MapFragment", "onSaveInstanceState");
        savedLocation = getLocationAt(viewWidth/2f, viewHeight/2f);
        if (savedLocation != null) {
            savedLocation.setAltitude(currentScale());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (debugFlags.enabled) Log.d("MapFragment", "onStart");
        showSun = prefs.getBooleanRes("sun", R.bool.pref_sun_default);
        showMoon = prefs.getBooleanRes("moon", R.bool.pref_moon_default);
        loadMap();
        started = true;
    }

    @Override
    public void onStop() {
        if (debugFlags.enabled) Log.d("MapFragment", "onStop");
        started = false;
        timeBus.unregister(getContext());
        lastHeight = mapRenderer.projection;
        clearMap();
        super.onStop();
    }

    /**
     * Handle touch gestures on the map
     *
     * @param view touched view
     * @return always true
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        if (zoomControl != null && event.getAction() == MotionEvent.ACTION_UP && event.getPointerCount() == 1
                && activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) == this) {
            updateZoomButtons();
            zoomControl.showControls();
        }

        if (flingTask != null) {
            flingTask.cancel(true);
            flingTask = null;
        }

        // A new touch stops pan and zoom animations and allows a fling again.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gestureListener.canFling = true;
            if (panAnimator != null) {
                panAnimator.cancel();
            }
            if (zoomAnimator != null) {
                zoomAnimator.cancel();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Fling is allowed only when the last move exceeded the touch slop, so a drag that
            // stops before lifting does not fling.
            double scrollDistance = Math.hypot(touchX - event.getX(), touchY - event.getY());
            gestureListener.canFling = scrollDistance > GlobeActivity.touchSlop;
            touchX = event.getX();
            touchY = event.getY();
        }
        // Both detectors get every event, so pinch and pan can happen within one gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public String toString() {
        return "Map";
    }

    /**
     * Map progress handler
     */
    private class MapListener extends MapDrawingListener {

        /**
         * Apply newly created tile on UI thread
         */
        private void applyTile() {
            // Progress fraction is priority over the cache limit, capped at 1, e.g. 30 of 120
            // gives 0.25.
            float progress = Math.min(1, ((float) getProgress().priority) / mapRenderer.cacheLimit);
            // next map fragment already attached?
            if (progress >= 0 && MapFragment.this.equals(activity.
                    getSupportFragmentManager().findFragmentById(R.id.main_fragment))) {
                // yes, draw partial map progress
                activity.reportProgress(progress, getProgress().message);
                mapBitmap = getProgress().bitmap;
                drawMap();
            } else {
                activity.hideProgress();
            }
        }

        @Override
        public void onCompleted() {
            if (debugFlags.enabled) Log.d("MapFragment", "MapListener.onCompletion");
            // The field is cleared only when it still points to this listener, so a newer request
            // is not lost.
            if (mapListener == this) {
                mapListener = null;
            }
            // A released listener (after reloadMap or clearMap) ignores its result.
            if (!getReleased()) {
                if (getProgress().success) {
                    mapBitmap = getProgress().bitmap;
                    drawMap();
                    if (mapRenderer.hasLayer(512)) {
                        // Clock markers are reloaded only when the markers layer (512) is on.
                        reloadClocks();
                    }
                } else if (started && !activity.isFinishing()) {
                    try {
                        final AlertDialog.Builder builder = new TitledDialogBuilder(activity);
                        builder.setMessage(R.string.cant_create);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    } catch (RuntimeException ex) {
                        // window may be coming or going
                    }
                }
            }
            activity.hideProgress();
        }

        @Override
        public void onProgressUpdated() {
            if (debugFlags.enabled) Log.v("MapFragment", "MapListener.onProgress, increment=" + getProgress().priority);
            if (MapFragment.this.activity != null && !activity.isFinishing() && !getReleased()) {
                activity.runOnUiThread(() -> applyTile());
            }
        }

        @Override
        public void onIdle() {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(MapFragment.this::loadMap);
            }
        }

    }

    /**
     * Marker label view control
     */
    private class MarkerView extends AppCompatTextView implements
            ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Center point radius
         */
        private float radius;
        /**
         * Vertical half height
         */
        private float halfHeight = 0;

        private PointF screenPos = new PointF(0, 0);
        private Location location;

        @SuppressLint("RtlHardcoded")
        public MarkerView(Location location, @Nullable Bitmap decodedBitmap) {
            super(activity);
            // compute actual size when text is ready
            radius = 12* displayMetrics.density;
            getViewTreeObserver().addOnGlobalLayoutListener(this);
            if (location != null) {
                this.location = new Location(location);
                screenPos = toScreenPoint(location);
            }
            final Bitmap finalBitmap = decodedBitmap;
            // create for layout
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            activity.runOnUiThread(() -> addToLayout(finalBitmap, params));
        }

        /**
         * Starts transparent and 1000 pixels above the view so it is not seen before
         * updatePosition places it.
         */
        private void addToLayout(Bitmap decodedBitmap, RelativeLayout.LayoutParams params) {
            setCompoundDrawablePadding(res.getDimensionPixelOffset(R.dimen.map_marker_padding));
            // start transparent
            setAlpha(0);
            setIcon(decodedBitmap);
            /* Hide off screen */
            setTranslationY(-1000);
            // establish minimum height in case no label
            setMinHeight(res.getDimensionPixelSize(R.dimen.map_label_min_height));
            rootLayout.addView(this, params);
        }

        /**
         * Handler callback that removes the view once the fade has run; returning false tells the
         * handler the message was not consumed.
         */
        private boolean removeAfterFade(Message msg) {
            rootLayout.removeView(MarkerView.this);
            return false;
        }

        public SavedPlace getClock() {
            if (getTag() instanceof SavedPlace) {
                return (SavedPlace) getTag();
            } else {
                return null;
            }
        }

        @UiThread
        public void fadeOut(long duration) {
            animate().alpha(0).setDuration(duration).start();
        }

        /**
         * The icon is cleared first; while started and the activity is alive the view fades for
         * 250 ms and is then removed, otherwise it is removed at once.
         */
        public void detach() {
            setIcon(null);
            if (started && !activity.isFinishing()) {
                fadeOut(250);
                Handler handler = new Handler(this::removeAfterFade);
                handler.sendEmptyMessageDelayed(0, 250);
            } else {
                rootLayout.removeView(MarkerView.this);
            }
        }

        /**
         * Skipped until the icon radius, measured height and location are known. When the map is
         * wider than the view, a marker within one radius of the right edge moves to the left
         * copy: width 2000, radius 24, x 1990 gives 2014, so x becomes -10.
         */
        public void updatePosition() {
            if (radius == 0 || halfHeight == 0 || location == null) {
                return;
            }
            screenPos = toScreenPoint(location);
            if (screenPos.x + (mapSize.x > viewWidth ? radius : 0) > mapSize.x) {
                screenPos.x -= mapSize.x;
            }
            setTranslationX(screenPos.x - radius);
            setTranslationY(screenPos.y - halfHeight);
        }

        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            halfHeight = getMeasuredHeight()/2f;
            fadeIn(getClock() == null ? 0 : 250);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Repositions after every measure, since a new label size changes the anchor.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (debugFlags.enabled) Log.v("MapFragment", "onMeasure " + MarkerView.this);
            updatePosition();
        }

        public void setClock(SavedPlace clock) {
            setTag(clock);
            this.location = clock.getLocation();
        }

        /**
         * A null or invalid bitmap still replaces the drawable but leaves the radius unchanged and
         * returns false.
         */
        public boolean setIcon(@Nullable Bitmap bitmap) {
        	setCompoundDrawablesWithIntrinsicBounds(
        			new BitmapDrawable(res, bitmap), null, null, null);
            if (BitmapUtility.isValid(bitmap)) {
            	radius = bitmap.getWidth() / 2f;
            	invalidate();
            	return true;
            }
            return false;
        }

        public void fadeIn(long duration) {
            updatePosition();
            animate().alpha(1).setDuration(duration).start();
        }

        /**
         * Builds the label only while the labels layer (1024) is on: the name (or the local string
         * for the current location), the time in the clock's zone, and a date hint; otherwise the
         * text is cleared.
         */
        @UiThread
        public void updateLabel() {
            SavedPlace clock = getClock();
            if (clock != null && mapRenderer.hasLayer(1024)) {
                long timeMillis = ClockUtils.getOverrideTimeMillis();
                StringBuilder sb = new StringBuilder();
                String name = clock.getNamedPlace().getName();
                if (TextUtils.isEmpty(name) && clock.isCurrentLocation()) {
                    name = res.getString(R.string.local);
                }
                if (!TextUtils.isEmpty(name)) {
                    sb.append(name).append('\n');
                }
                DateTime nowTime = new DateTime(timeMillis, clock.getTimeZone());
                sb.append(timeFormatter.format(nowTime));
                // When localToday and today differ, a numeric date is added: on a new line if getYear()
                // differs, otherwise after a bullet.
                if (!localToday.equals(today)) {
                    if (localToday.getYear() != today.getYear()) {
                        sb.append('\n');
                    } else {
                        sb.append(" \u2022 ");
                    }
                    sb.append(net.danlew.android.joda.DateUtils.formatDateTime(getContext(), nowTime, DateUtils.FORMAT_NUMERIC_DATE));
                } else {
                    // Day difference between the device date and the clock's date: -1 and 1 use
                    // words, others a signed count, e.g. 2 gives " +2" followed by the day
                    // abbreviation.
                    int diff = Days.daysBetween(today, nowTime.toLocalDate()).getDays();
                    if (diff == -1) {
                        sb.append('\n').append(res.getString(R.string.yesterday));
                    } else if (diff == 1) {
                        sb.append('\n').append(res.getString(R.string.tomorrow));
                    } else if (diff != 0) {
                        sb.append(String.format(Locale.getDefault(), " %+1d%s", diff, res.getString(R.string.day_abbrev)));
                    }
                }
                // A trailing space is appended to the label.
                setText(sb.append(' '));
                setGravity(Gravity.LEFT);
                setHorizontallyScrolling(true);
                setTextColor(ResourcesCompat.getColor(res, R.color.geo_marker, activity.getTheme()));
                setBackgroundResource(R.drawable.map_marker_background);
            } else {
                setText(null);
            }
        }

        @Override
        public void setSelected(boolean onScreen) {
            int version = Build.VERSION.SDK_INT;
            super.setSelected(onScreen);
            if (debugFlags.enabled) Log.d("MapFragment", "setSelected (" + onScreen + ") " + MarkerView.this);
            if (onScreen) {
                setIcon(crosshairOn);
                setShadowLayer(mapRenderer.density*2, 0, 0, Color.BLACK);
                if (version >= Build.VERSION_CODES.LOLLIPOP) { setElevation(1); }
            } else {
                setIcon(crosshairOff);
                setShadowLayer(0, 0, 0, 0);
                if (version >= Build.VERSION_CODES.LOLLIPOP) { setElevation(0); }
            }
        }

        @Override
        public String toString() {
            return location.toString() + " " + getClock();
        }
    }

    /**
     * Fling gesture background task
     */
    private class FlingTask extends BackgroundTask<Float, Float, Void> {
        /**
         * +/-  max fling speed
         */
        private final float maxSpeed;
        private float velocityX = 0;
        private float velocityY = 0;

        FlingTask(Activity activity) {
            super(activity);
            maxSpeed = 60000/ currentScale();
        }

        private void applyOffsets(Float[] values) {
            changeOffsets(Math.round(values[0]), Math.round(values[1]));
        }

        @Override
        protected Void doInBackground(Float... args) {
            // exponential deceleration
            double inertia = .9;
            velocityX = Math.max(-maxSpeed, Math.min(maxSpeed, args[0]));
            velocityY = Math.max(-maxSpeed, Math.min(maxSpeed, args[1]));
            if (debugFlags.enabled) Log.d("MapFragment", "MapFlingTask: velocity = " + velocityX + ", inertia = " + inertia);
            // Stops when cancelled or when speed falls to 2 or below; a start of 100 takes about
            // 38 steps, about 0.6 seconds.
            while (!isCancelled() && Math.hypot(velocityX, velocityY) > 2) {
                if (debugFlags.enabled) Log.v("MapFragment", "velocityX: " + velocityX);
                publishProgress(velocityX, velocityY);
                velocityX *= inertia;
                velocityY *= inertia;
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // flingTask is cleared only if it still refers to this task, so a newer fling is not
            // dropped.
            final FlingTask finished = this;
            MapFragment.this.activity.runOnUiThread(() -> {
                if (flingTask == finished) {
                    flingTask = null;
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(final Float... values) {
            // Decides by thread name whether it can move the map directly or must post to the UI
            // thread.
            if ("main".equals(Thread.currentThread().getName())) {
                changeOffsets(Math.round(values[0]), Math.round(values[1]));
            } else {
                activity.runOnUiThread(() -> applyOffsets(values));
            }
        }
    }

    /**
     * Pinch zooms around the pinch focus and disables fling for the rest of the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            gestureListener.canFling = false;
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean canFling;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap zooms in by 1 / 0.67 around the tapped point.
            animateZoom(getZoom()/.67f, new PointF(event.getX(), event.getY()), zoomControl.getZoomSpeed());
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent to, float velocityX, float velocityY) {
            if (debugFlags.enabled) Log.d("MapFragment", "onFling: velocityX = " + velocityX + ", velocityY = " + velocityY);
            if (canFling) {
                flingTask = new FlingTask(activity);
                // Speed comes from the distance between the start and end events, not from the
                // velocity arguments, divided by 6 times (scale + 1); at scale 1 a 600 pixel drag
                // gives 50.
                float scale = 6 * (currentScale()+1);
                flingTask.execute((to.getX() - start.getX())/scale, (to.getY() - start.getY())/scale);
            }
            return true;
        }

        @Override
        public boolean onScroll(@Nullable MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as previous minus current, so the sign is flipped
            // to move the map with the finger.
            changeOffsets(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap is passed on as a click on the map view.
            return mapView.performClick();
        }
    }
}
