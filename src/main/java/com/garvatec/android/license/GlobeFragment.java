/*
 * Hosts an OpenGL globe in a fragment. A background UICreator thread builds the ForegroundUI
 * globe, and createViews then attaches a GL surface view and zoom buttons on the UI thread.
 * loadMap builds a MapSpecs from the preferences, the displayed time and the device location, and
 * asks MapGraphics for a map image. GlobeListener passes partial and final images to drawMap,
 * which hands them to the renderer. Time ticks and location changes reload only when the time gap
 * exceeds updateInterval or the location differs, and onStart clears a stale map. globeUI,
 * globeView, mapImage and markers are shared across the worker, render and UI threads, with
 * SYNC_UI guarding view creation and removal.
 */
package com.garvatec.android.license;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FixGLSurfaceView;
import name.raltelio.common.Geo;
import name.raltelio.common.MapUtility;
import name.raltelio.common.SizedRelativeLayout;
import name.raltelio.common.TimeReceiver;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.WrapMultitouch;

public class GlobeFragment extends Fragment implements TimeReceiver.TimeListener, LocationListener,
    View.OnTouchListener, ZoomButtonsController.OnZoomListener {

  private static String TAG = GlobeFragment.class.getSimpleName();
  private static final boolean DOLOG = false;

  /**
   * Zooming out multiplies the renderer scale by 0.8 and zooming in by 1/0.8, which is 1.25.
   */
  private static final float ZOOM_FACTOR = 0.8f;

  private SharedPreferences settings;
  private SizedRelativeLayout globeContainer;

  /**
   * Volatile because UICreator writes it on its own thread and the UI thread reads it. onDestroy
   * sets it back to null so the next start builds a new globe.
   */
  private volatile ForegroundUI globeUI = null;
  /**
   * Static, so it outlives one fragment instance. It holds the renderer focus saved at pause, and
   * ForegroundUI.setLocation(null) falls back to it.
   */
  public static Location prevFocus = null;

  /**
   * A static lock shared by all instances. It serializes GL view creation in createViews with its
   * removal in onStop.
   */
  private static final Object SYNC_UI = new Object();
  private volatile FixGLSurfaceView globeView = null;
  private UICreator uiTask;
  /**
   * Each marker is reprojected after every frame in onDrawFrame and taken off the container in
   * clearMap.
   */
  private List<MapMarker> markers = new ArrayList<MapMarker>();
  /**
   * The map freshness time, in milliseconds.
   */
  private int updateInterval = 1800000;
  // Properties used to determine if we've really changed maps.
  private MapSpecs specs = null;
  /**
   * Recorded in onStop and compared in onStart to decide whether the current map is stale.
   */
  private int prevGlobeState;
  /**
   * Set to the displayed time in loadMap. Resetting it to 0 after a failure makes the gap to any
   * ordinary clock time large, so the next time tick reloads.
   */
  private long prevTime;
  /**
   * Captured only in onStop. onStart and onLocationChanged compare the device location against it.
   */
  private Location prevLocation;
  
  private Resources resources;
  
  /**
   * This controller comes from the app's own zoom package, not android.widget. It is built in
   * createViews once the GL view exists, and onZoom is its callback.
   */
  private com.garvatec.android.zoom.ZoomButtonsController zoomButtonsController;
  /**
   * The result of map generation
   */
  private Bitmap mapImage = null;

  /**
   * The listener for the map request in flight. loadMap releases the previous one first, and the
   * released flag stops late results from replacing the newer map.
   */
  private GlobeListener globeDrawingListener;
  private TimeReceiver timeReceiver;
  
  /**
   * The host activity must be a VersionedActionBar.ActionBarActivity, or the cast in onCreate
   * throws ClassCastException.
   */
  private VersionedActionBar.ActionBarActivity activity;
  
  /**
   * The last renderer scale after a zoom. 0 means none has been recorded, so a new ForegroundUI
   * keeps its default scale.
   */
  private float prevScale = 0f;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    this.activity = (VersionedActionBar.ActionBarActivity) getActivity();
    
    settings = BaseApp.getSharedPrefs(activity);
    
    // The fragment is its own listener. The receiver is started in onStart and stopped in onStop,
    // so time ticks arrive only while the fragment is started.
    timeReceiver = new TimeReceiver(activity, this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    resources = getResources();
    
    // The globe is built off the UI thread, and only when none exists and the activity is staying
    // alive. UICreator posts the view work back to the UI thread.
    if ((globeUI == null) && (!activity.isFinishing())) {
      uiTask = new UICreator();
      uiTask.myThread = new Thread(uiTask);
      uiTask.myThread.start();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // onCreateView runs before onActivityCreated and onStart, so the container exists by the time
    // createViews inserts the GL view into it.
    globeContainer = new SizedRelativeLayout(activity);
    globeContainer.setOnTouchListener(this);
    
    return globeContainer;
  }
  
  /**
   * Called both from onStart and from UICreator's posted runnable. Whichever runs after globeUI
   * exists creates the view, and the null check under the lock makes the other call do nothing.
   */
  private void createViews() {
    synchronized (SYNC_UI) {
      if ((globeView == null) && (globeUI != null) && (!activity.isFinishing())) {
        globeView = new FixGLSurfaceView(activity);
        // Passing true asks GLSurfaceView for a configuration with a depth buffer.
        globeView.setEGLConfigChooser(true);
        globeView.setOnTouchListener(this);
        globeView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        globeView.setRenderer(globeUI.renderer);
        // Frames are drawn only on demand, so every change must go through
        // ForegroundUI.requestRender, which forwards to this view.
        globeView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Index 0 keeps the GL surface behind the marker views added to the same container later.
        globeContainer.addView(globeView, 0);
        zoomButtonsController = new com.garvatec.android.zoom.ZoomButtonsController(globeView);
        zoomButtonsController.setVisible(false);
        zoomButtonsController.setAutoDismissed(true);
        zoomButtonsController.setZoomSpeed(200);
        zoomButtonsController.setOnZoomListener(this);
      }
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    createViews();
    // The preference holds minutes as a string, so "30" gives 1,800,000 ms. A non-numeric value
    // makes parseInt throw.
    updateInterval = 60000 * Integer.parseInt(settings.getString("interval", getString(R.string.pref_interval_default)));
    boolean stale = specs == null;
    if (! stale) {
      // Preferences are re-read first so that getState reflects changes made while the fragment
      // was stopped.
      specs.loadSettings();
      stale = (prevGlobeState != specs.getState())
          || (Math.abs(prevTime - TerraTimeApp.getDisplayedTime()) > updateInterval)
          || (! Geo.isSameLocation(DeviceLocation.getInstance(activity), prevLocation));
    }
    if (stale) clearMap();
    timeReceiver.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (globeUI != null) globeUI.onResume();
    // Every resume requests a fresh map, stale or not. onStart has already cleared the old one
    // when needed.
    loadMap();
  }

  @Override
  public void onPause() {
    if (globeUI != null) globeUI.onPause();
    super.onPause();
  }

  @Override
  public void onStop() {
    timeReceiver.onStop();
    // Cancels any generation still running, and the listener's release also hides the progress
    // indicator.
    if (globeDrawingListener != null) globeDrawingListener.release(true);
    if (specs != null) prevGlobeState = specs.getState();
    prevLocation = DeviceLocation.getInstance(activity).getLocation();
    // On platform versions below 8 the GL view is dropped at stop, and the next onStart's
    // createViews builds a new one.
    if ((BaseApp.PLATFORM_VERSION < 8) && (globeView != null)) {
      synchronized (SYNC_UI) {
        globeContainer.removeView(globeView);
        globeView = null;
      }
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Interrupting makes UICreator's Thread.interrupted() check fail, so a globe finished after
    // destruction never gets views.
    if (uiTask != null) uiTask.cancel();
    globeUI = null; // To force new globe creation when restarted
    if (zoomButtonsController != null) {
      zoomButtonsController.setVisible(false);
      zoomButtonsController = null;
    }
    Utility.recycle(mapImage);
    TerraFileOps fileOps = new TerraFileOps(activity);
    // Cache names are built from the layer name, 'e', the map width and half that width, the same
    // 2:1 size that loadMap requests.
    int mapSize = GlobeRenderer.getMapWidth(activity);
    // Each optional globe layer switched off in preferences has its cached images deleted. Turning
    // shadow off removes both the shadow and night layers, while turning off only city lights
    // removes just night.
    if (!settings.getBoolean("globe_clouds", resources.getBoolean(R.bool.pref_globe_clouds_default)))
      fileOps.clearCache(MapUtility.basePrefix("clouds", 'e', mapSize, mapSize / 2), "");
    if (!settings.getBoolean("globe_shadow", resources.getBoolean(R.bool.pref_globe_shadow_default))) {
      fileOps.clearCache(MapUtility.basePrefix("shadow", 'e', mapSize, mapSize / 2), "");
      fileOps.clearCache(MapUtility.basePrefix("night", 'e', mapSize, mapSize / 2), "");
    } else if (!settings.getBoolean("globe_citylights", resources.getBoolean(R.bool.pref_globe_citylights_default)))
      fileOps.clearCache(MapUtility.basePrefix("night", 'e', mapSize, mapSize / 2), "");
    if (!settings.getBoolean("globe_ice", resources.getBoolean(R.bool.pref_globe_ice_default)))
      fileOps.clearCache(MapUtility.basePrefix("ice", 'e', mapSize, mapSize / 2), "");
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    // prevLocation is not updated here, so every callback compares against the location saved at
    // the last onStop.
    if (! Geo.isSameLocation(DeviceLocation.getInstance(activity), prevLocation))
      loadMap();
  }

  @Override
  public void onProviderDisabled(String provider) {
    // Moot
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Moot
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Moot
  }

  @Override
  public void onTimeChanged(String action) {
    // With a 30-minute interval and prevTime at 10:00, the first tick after 10:30 triggers
    // loadMap, which moves prevTime forward.
    if (Math.abs(prevTime - TerraTimeApp.getDisplayedTime()) > updateInterval)
      loadMap();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // The zoom buttons appear only when a single-pointer gesture lifts, so releasing a two-finger
    // pinch leaves them hidden. The event reaches the globe either way.
    if ((zoomButtonsController != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
      WrapMultitouch.WrapMotionEvent wrapEvent = new WrapMultitouch.WrapMotionEvent(event);
      if (wrapEvent.getPointerCount() == 1) {
        updateZoomButtonsEnabled();
        zoomButtonsController.setVisible(true);
      }
    }
    // Returns false when no globe exists yet, so the touch is not consumed.
    return globeUI != null ? globeUI.onTouchEvent(event) : false;
  }
  
  @Override
  public void onZoom(boolean zoomIn) {
    if (zoomIn)
      globeUI.zoomBy(1 / ZOOM_FACTOR);
    else
      globeUI.zoomBy(ZOOM_FACTOR);    
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
  }

  /**
   * A marker is an image view laid over the GL surface and positioned by projecting its latitude
   * and longitude through the globe's current rotation.
   */
  private class MapMarker extends ImageView {
    private Location location;
    /**
     * 0 means the marker has no size yet, and relocate skips positioning until it does.
     */
    private float halfWidth = 0;
    private Point coords;
    private RelativeLayout.LayoutParams layout;

    public MapMarker(Double lat, Double lon, Bitmap image) {
      super(activity);
      location = Geo.newLocation(lat.doubleValue(), lon.doubleValue(), "");
      this.coords = new Point(0,0);
      layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      globeContainer.addView(this, layout);
      if (Utility.isValid(image))
        setImage(image);
      else {
        // Without a valid image, 0.5 still lets relocate place the view, offset by half a pixel.
        halfWidth = 0.5f;
        relocate();
      }
    }

    public void setImage(Bitmap image) {
      setImageBitmap(image);
      RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) getLayoutParams();
      // For a 32-pixel image the right and bottom margins become -32 and halfWidth becomes 16. The
      // left and top margins are then the projected point minus 16, which centres the image on it.
      halfWidth = image.getWidth();
      layout.rightMargin = (int) - halfWidth;
      layout.bottomMargin = (int) - halfWidth;
      halfWidth /= 2;
      relocate();
    }

    public void relocate() {
      if (layout == null) layout = (RelativeLayout.LayoutParams) getLayoutParams();
      if (halfWidth > 0) {
        // Project the marker's position on the globe onto the screen
        double farZ = globeUI.getRadius() * 5;
        // deltaZ is the vertical offset of the marker on a sphere tilted by yFinal, and deltaZD is
        // its depth. The atan gives the angle seen from the viewer, and sin times farZ turns it
        // into pixels from the centre. A marker at latitude yFinal gets sin(0), so it lands at
        // height/2.
        double deltaZ = globeUI.getRadius() * Math.sin(Math.toRadians(globeUI.renderer.yFinal - location.getLatitude()));  
        double deltaZD = Math.sqrt(globeUI.getRadius()*globeUI.getRadius() - deltaZ*deltaZ);
        double yRadians = Math.atan(deltaZ / (farZ - deltaZD));  
        coords.y = (int) (globeUI.getHeight() / 2 + (Math.sin(yRadians) * farZ));
        // The horizontal offset uses xFinal plus the longitude, and the result is narrowed by
        // cos(yRadians) so that markers off the vertical centre move less sideways.
        deltaZ = globeUI.getRadius() * Math.sin(Math.toRadians(globeUI.renderer.xFinal + location.getLongitude()));  
        deltaZD = Math.sqrt(globeUI.getRadius()*globeUI.getRadius() - deltaZ*deltaZ);
        double xRadians = Math.atan(deltaZ / (farZ - deltaZD));
        coords.x = (int) (globeUI.getWidth() / 2 + (Math.sin(xRadians) * farZ * Math.cos(yRadians)));
        layout.leftMargin = (int) (coords.x - halfWidth);
        layout.topMargin = (int) (coords.y - halfWidth);
        // relocate is reached from onDrawFrame, which may not run on the UI thread, so the layout
        // change is posted there.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setLayoutParams(layout);
          }
        });
      }
    }
  }

  private class UICreator implements Runnable {
    Thread myThread = null;
    UICreator() {
      // Runs on the UI thread when constructed in onActivityCreated, so progress shows while the
      // globe is built on the worker thread.
      if (GlobeRenderer.earth == null)
        activity.setProgress(1);
    }    
    public void cancel() {
      if ((myThread != null) && (myThread.isAlive())) {
        myThread.interrupt();
      }
    }
    @Override
    public void run() {
      // Displays with a diagonal under 600 get detail 3 and larger ones get 4. The value is passed
      // straight to ForegroundUI.
      int detail = VersionedDisplay.getInstance(activity).getDiagonal() < 600 ? 3 : 4;
      globeUI = new ForegroundUI(detail);
      // If the fragment was destroyed or the activity is finishing while the globe was built, no
      // views or map drawing are posted.
      if ((!Thread.interrupted()) && (!activity.isFinishing())) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            createViews();
            drawMap();
            updateZoomButtonsEnabled();
            if (Utility.isValid(mapImage))
              activity.hideProgress();
          }
        });
      }
      // Clears the fragment's reference so onDestroy has no finished thread to interrupt.
      uiTask = null;
    }
  }

  /**
   * Globe UI bound to this fragment's GL view.
   * Created off the UI thread by UICreator.
   */
  protected class ForegroundUI extends GlobeUI {
    protected ForegroundUI(int detail) {
      // Takes whatever map image the fragment already holds, so a map that arrived before the
      // globe existed is used at once.
      super(GlobeFragment.this.activity, GlobeFragment.this.mapImage, detail, true);
      if (BaseApp.IS_NOOK)
        sensorDelay = SensorManager.SENSOR_DELAY_GAME;
      else
        sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
      // Restores the zoom from an earlier instance. It stays at the default when no zoom has
      // happened yet.
      if (prevScale != 0) renderer.scale = prevScale;
    }

    @Override
    public void onPause() {
      // The GL view is paused and resumed only on platform versions above 4. The focus is saved to
      // the static prevFocus for the next instance.
      if ((globeView != null) && (BaseApp.PLATFORM_VERSION > 4)) globeView.onPause();
      isPaused = true;
      prevFocus = renderer.getFocus();
      super.onPause();
    }

    @Override
    public void onResume() {
      isPaused = false;
      if ((globeView != null) && (BaseApp.PLATFORM_VERSION > 4)) globeView.onResume();
      // With accelerometer rotation on, the screen rotation follows the display. Otherwise it is
      // 0, and the z angle is reset each time.
      if (rotateAccel)
        renderer.screenRotation = renderer.display.getRotationDegrees();
      else
        renderer.screenRotation = 0;
      renderer.zAngle = 0;
      super.onResume();
      // null falls through to prevFocus, restoring the point saved at the last pause.
      setLocation(null);
    }

    @Override
    public boolean requestRender(boolean fast) {
      // Returns true only when the base class wants a frame and a GL view exists to draw it.
      boolean render = false;
      if (super.requestRender(fast)) {
        if (globeView != null) {
          globeView.requestRender();
          render = true;
        }
      }
      return render;
    }

    @Override
    protected void onDrawFrame() {
      // Once the renderer holds the map, the fragment drops its bitmap reference, so drawMap does
      // nothing until a new image arrives.
      if (renderer.mapLoaded) mapImage = null;
      lastRender = System.currentTimeMillis();
      // When the renderer uses its rendering semaphore, the permit is released at the end of each
      // frame.
      if (useSemaphore && (globeUI != null) && (globeUI.renderer != null))
        globeUI.renderer.rendering.release();
      for (MapMarker marker : markers)
        marker.relocate();
    }

    @Override
    public void setLocation(Location location) {
      super.setLocation(location == null ? prevFocus : location);
    }

    @Override
    public int getHeight() {
      // Reports 0 before the GL view exists. Marker projection then centres everything at 0.
      return globeView != null ? globeView.getHeight() : 0;
    }

    @Override
    public int getWidth() {
      return globeView != null ? globeView.getWidth() : 0;
    }
    
    @Override
    public void zoomBy(float factor) {
      super.zoomBy(factor);
      updateZoomButtonsEnabled();
      // Stores the new scale so a globe rebuilt after destruction opens at the same zoom.
      prevScale = renderer.scale;
    }

  }

  private class GlobeListener extends MapGraphics.MapDrawingListener {

    public GlobeListener(MapSpecs specs) {
      super(specs);
      // Creating a listener re-centres the globe on the saved focus before the new map arrives.
      if (globeUI != null) globeUI.setLocation(null);
    }
    
    @Override
    public void release(Boolean cancel) {
      activity.hideProgress();
      super.release(cancel);
    }

    @Override
    public void onProgress(MapGraphics.MapResults results) {
      super.onProgress(results);
      if (! released) {
        // Progress is the share of increments done, capped at 1. Three of four increments gives
        // 0.75.
        activity.setProgress(Math.min(1f, (float) results.currentIncrement / GlobeFragment.this.specs.totalIncrements));
        // Intermediate images are shown as they arrive, before the final result.
        if (Utility.isValid(results.image)) {
          mapImage = results.image;
          drawMap();
        }
        if (results.currentMessageID != 0) {
        }
      }
    }

    @Override
    public void onCompletion(MapGraphics.MapResults results) {
      // Any other outcome shows a dialog whose button finishes the activity, and prevTime is reset
      // to 0.
      if (results.succeeded && !released) {
        // The crosshair is drawn only on a mutable bitmap. loadMap requests one exactly when a
        // crosshair should show.
        if (results.image.isMutable())
          GlobeFragment.this.specs.applyCrosshair(new Canvas(results.image), DeviceLocation.getInstance(activity).getLocation());
        mapImage = results.image;
        drawMap();
        if (globeUI != null) activity.hideProgress();
        // Two seconds after the final map, the FallbackRender loop starts.
        new FallbackRender(activity).sendEmptyMessageDelayed(0, 2000);
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.cant_create).setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            activity.finish();
          }
        });
        builder.create().show();
        activity.hideProgress();
        prevTime = 0;
      }
    }
    
  }

  /**
   * Static, with only a weak reference to the fragment, so queued messages do not keep a destroyed
   * fragment alive.
   */
  public static class FindMoonHandler extends Utility.ContextualHandler<VersionedActionBar.ActionBarActivity> {
    final WeakReference<GlobeFragment> myFragment;
    
    public FindMoonHandler(VersionedActionBar.ActionBarActivity context, GlobeFragment owner) {
      super(context);
      myFragment = new WeakReference<GlobeFragment>(owner);
    }
        
    /**
     * Static, so the accelerometer explanation is shown at most once per process after the user
     * accepts it.
     */
    static boolean moonMsgShown = false;
    
    /**
     * Turns accelerometer rotation off and posts a new message 100 ms later. That second handle
     * call then takes the rotate-to-moon branch.
     */
    final void findIt(final VersionedActionBar.ActionBarActivity context) {
      GlobeFragment fragment = myFragment.get();
      fragment.globeUI.renderer.setRotateAccel(false);
      FindMoonHandler handler = new FindMoonHandler(context, fragment);
      handler.sendEmptyMessageDelayed(0, 100);
    }
    
    @Override
    protected void handle(final VersionedActionBar.ActionBarActivity context, Message msg) {
      GlobeFragment fragment = myFragment.get();
      if (fragment.globeUI.renderer.getRotateAccel()) {
        if (moonMsgShown)
          findIt(context);
        else
          new AlertDialog.Builder(context)
          .setMessage(R.string.find_accel_text)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
               moonMsgShown = true;
               findIt(context);
               dialog.cancel();
           }})
          .setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
           }})
          .show();
      } else {
        AstroCalc.MoonPosition moon;
        // Uses the renderer's moon position when it has one, and otherwise computes it for the
        // current time.
        if (fragment.globeUI.renderer.moonPos != null)
          moon = fragment.globeUI.renderer.moonPos;
        else {
          moon = new AstroCalc.MoonPosition();
          moon.calculate(new Date());
        }
        float destY = (float) Math.toDegrees(moon.lat);
        float destX = (float) Math.toDegrees(moon.lon);
        // signum reduces the orientation to -1, 0 or 1 before the branches below test its sign.
        fragment.globeUI.renderer.globeOrientation = Integer.signum(fragment.globeUI.renderer.getGlobeOrientation());
        // At maximum zoom the target is shifted by 13/MOON_DISTANCE degrees, negated while the
        // phase fraction is below 0.5. The sign of the orientation picks how the offset combines
        // with the moon's coordinates.
        if (fragment.globeUI.renderer.scale == GlobeUI.MAX_ZOOM_SCALE) {
          float offset = 13f / GlobeRenderer.MOON_DISTANCE;
          if ((new AstroCalc.MoonPhase(context, Calendar.getInstance())).fraction < 0.5)
            offset = -offset;
          if (fragment.globeUI.renderer.getGlobeOrientation() > 0) {
            destX = -(destX + offset);
            destY = destY - offset;
          } else {
            destX = 180 + (destX - offset);
            destY = -(destY + offset);
          }
        } else {
          // Below maximum zoom an 18-degree offset is used. With a positive orientation, a moon at
          // longitude 40 and latitude 10 gives destX 180-40+18=158 and destY -10+18=8.
          if (fragment.globeUI.renderer.getGlobeOrientation() > 0) {
            destX = (180 - destX) + 18;
            destY = -destY + 18;
          } else {
            destX = destX + 18;
            destY = destY + 18; 
          }
        }
        fragment.globeUI.rotateTo(destX, destY, 0);
        // Records whether the search ran at maximum zoom.
        if (TerraTimeApp.analyticsEnabled)
          FlurryAgent.onEvent("Find Moon, big = " + (fragment.globeUI.renderer.scale == GlobeUI.MAX_ZOOM_SCALE));
      }
    }
  }
  
  /*
   * Keeps requesting renders every second until the moon has been drawn.
   */
  private class FallbackRender extends Utility.ContextualHandler<VersionedActionBar.ActionBarActivity> {

    public FallbackRender(VersionedActionBar.ActionBarActivity context) {
      super(context);
    }

    @Override
    protected void handle(final VersionedActionBar.ActionBarActivity context, Message msg) {
      // After each render request it probes the drawingMoon permit. If the permit is taken it
      // retries in one second, and if it is free it gives it straight back.
      if (!context.isFinishing() && (globeUI != null) && (globeUI.renderer != null)) {
        globeUI.requestRender(true);
        if (! globeUI.renderer.drawingMoon.tryAcquire())
          new FallbackRender(context).sendEmptyMessageDelayed(0, 1000);
        else
          globeUI.renderer.drawingMoon.release();
      }
    }
  }
  
  /**
   * The bitmap is recycled and the markers removed before System.gc is requested, so the old map's
   * memory can be reclaimed before a new one is built.
   */
  public void clearMap() {
    if (globeUI != null) globeUI.clearMap();
    Utility.recycle(mapImage);
    for (MapMarker marker : markers)
      globeContainer.removeView(marker);
    markers.clear();
    System.gc();
  }
     
  public void loadMap() {
    if (globeDrawingListener != null) globeDrawingListener.release(false);

    // id and state are fixed values passed to MapSpecs. The height is half the width, so 1024
    // gives 512.
    int id = 1;
    int width = GlobeRenderer.getMapWidth(activity);
    int height = (int) (((double) width) / 2);
    int state = 5;

    // Stamping prevTime here is what the staleness checks in onStart and onTimeChanged measure
    // against.
    prevTime = TerraTimeApp.getDisplayedTime();
    specs = new MapSpecs(activity, settings, id, width, height, prevTime, state);
    // A mutable bitmap is requested only when the crosshair will be drawn onto it in onCompletion.
    specs.setMutableNeeded(specs.shouldShowCrosshair(DeviceLocation.getInstance(activity).getLocation()));
    
    globeDrawingListener = new GlobeListener(specs);
    MapGraphics.requestMap(activity, specs, globeDrawingListener);

    if (globeUI != null) globeUI.loadOrientation();
  }
  
  /**
   * It needs both a globe and a valid image, so it waits for whichever of UICreator or
   * GlobeListener arrives second. A paused globe is resumed so the new map actually renders.
   */
  public void drawMap() {
    if ((globeUI != null) && (Utility.isValid(mapImage))) {
      globeUI.renderer.setMap(mapImage);
      if (globeUI.isPaused) globeUI.onResume();
      globeUI.requestRender(true);
    }
  }

  public void setMoonMenuItem(MenuItem item) {
    moonMenuItem = item;
    updateMoonMenuItem();
  }

  /**
   * Set through setMoonMenuItem. Until then updateMoonMenuItem does nothing.
   */
  private MenuItem moonMenuItem = null;
  
  public void updateMoonMenuItem() {
    if ((globeUI != null) && (globeUI.renderer != null) && (moonMenuItem != null)) {
      // The item is enabled only while the moon is shown and the scale is at least 0.8.
      moonMenuItem.setEnabled(globeUI.renderer.showMoon && (globeUI.renderer.scale >= 0.8));
    }
  }
  
  private void updateZoomButtonsEnabled() {
    if ((globeUI != null) && (globeUI.renderer != null) && (zoomButtonsController != null)) {
      boolean acquired = globeUI.renderer.rendering.tryAcquire();
      try {
        // The rendering permit is released afterwards only if tryAcquire obtained it.
        zoomButtonsController.setZoomInEnabled(globeUI.renderer.scale > GlobeUI.minZoomScale);
        zoomButtonsController.setZoomOutEnabled(globeUI.renderer.scale < GlobeUI.MAX_ZOOM_SCALE);
        updateMoonMenuItem();
      } finally {
        if (acquired) globeUI.renderer.rendering.release();
      }
    }
  }
  

  /**
   * Null until the first loadMap.
   */
  public MapSpecs getSpecs() {
    return specs;
  }

}
