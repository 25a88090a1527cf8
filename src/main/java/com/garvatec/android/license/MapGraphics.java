/*
 * Builds a daylight map bitmap in layers and caches it as a file: a surface basemap, optional ice,
 * a day/night shadow that may carry city lights, and optional clouds darkened by that shadow.
 * requestMap first looks for a cached file matching the spec's filter; if there is none it queues
 * a DrawingTask. On a background thread the task checks the cache again, builds the MapGraphics
 * subclass named in specs through its MapSpecs constructor, calls draw, and saves a
 * full-resolution image. Progress passes from draw through MapResults.showProgress to
 * publishProgress and then to the listener on the UI thread. Below API 11 a shared fair semaphore
 * lets only one task draw at a time, and releasing a listener can hand that permit back early.
 */
package com.garvatec.android.license;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.MapUtility.FilteredImage;
import name.raltelio.common.MapUtility.MapException;
import name.raltelio.common.ShadowGraphics.MapShadow;
import name.raltelio.common.Utility;

/** Composes and draws a daylight clock map */
public class MapGraphics {
	public static final boolean CACHE_MAP = true;
	public static final int MOON_COLOR = Color.argb(255, 204, 204, 204);
	protected static final int CLOUD_INTERVAL = 1;	// hours between cloud files
	private static final boolean DOLOG = false;
	public static String TAG = "MapGraphics";
	/**
	 * One permit with fair ordering, so waiting tasks acquire it in arrival order; it is static
	 * and so shared by every DrawingTask in the process.
	 */
	private static final Semaphore MAP_SEMAPHORE = new Semaphore(1, true); // FIFO
	/**
	 * From API 11 on, requestMap already runs tasks one after another on
	 * AsyncTask.SERIAL_EXECUTOR, so the semaphore is only used on older platforms.
	 */
	private static final boolean USE_SEMAPHORE = BaseApp.PLATFORM_VERSION < 11;
	/**
	 * Above platform 4, clouds are fetched as JPEG and given alpha through CLOUD_FILTER; otherwise
	 * PNG cloud files are drawn with a plain Paint.
	 */
	public static final boolean USE_CLOUD_FILTER = BaseApp.PLATFORM_VERSION > 4;
	// Color matrix applied to the cloud overlay
    public static final ColorMatrixColorFilter CLOUD_FILTER = new ColorMatrixColorFilter(new ColorMatrix(
    		new float[] {
    			0.5f, 0, 0, 0.5f, 0, 
    			0.5f, 0, 0, 0.5f, 0, 
    			0.5f, 0, 0, 0.5f, 0, 
    			1f  , 0, 0,    0, 0
    		})) ;
	/**
	 * Zero is fully transparent black; it fills the canvas only when the map is shorter than the
	 * image.
	 */
	public static final int BACKGROUND_COLOR = 0; 
    /**
     * Keeps red, green and blue as they are and sets alpha to a weighted sum of them, so bright
     * ice pixels cover the basemap and dark ones become transparent.
     */
    public static final ColorMatrixColorFilter ICE_FILTER = new ColorMatrixColorFilter(new ColorMatrix(
    		new float[] { 
    				1, 0, 0, 0, 0, 
    				0, 1, 0, 0, 0, 
                    0,    0,    1,   0, 0,
                    0.2125f, 0.7154f, 0.0721f, 0, 0 
    		}));

	/**
	 * Shared with the DrawingTask that built this object; draw halves its size fields when it
	 * downsamples globally, so the caller's specs show the reduced sizes afterwards.
	 */
	protected MapSpecs specs;
    public AstroCalc astro = new AstroCalc();
    String month ;
	
	/**
	 * One-shot AsyncTask: its result object exists from construction, draw fills it through
	 * drawingTask.result, and doInBackground returns that same object.
	 */
	public static class DrawingTask extends AsyncTask<Void, Integer, MapResults> {
		private MapGraphics map = null;
		protected MapResults result = new MapResults();
		private MapSpecs specs;
		private MapDrawingListener client;
		
		/**
		 * Links the listener back to this task so MapDrawingListener.release can cancel it;
		 * onPostExecute clears the link.
		 */
		public DrawingTask(MapSpecs newSpecs, MapDrawingListener newClient) {
			specs = newSpecs;
			client = newClient;
			client.task = this;
		}
		/**
		 * publishProgress is protected final in AsyncTask, so this wrapper lets
		 * MapResults.showProgress post progress from draw.
		 */
		final protected void showProgress(Integer... messageIds) {
			publishProgress(messageIds);
		}

	    @Override
	    protected void onPreExecute() {
	    	// Runs on the UI thread before doInBackground and reports the first step as increment
	    	// 1.
	    	result.currentIncrement = 1;
	    	result.currentMessageID = R.string.starting; 
	    	client.onProgress(result);
	    }
	    
		@Override
		protected MapResults doInBackground(Void... none) {
			
			try {
				if (USE_SEMAPHORE) {
					// acquire throws InterruptedException if cancel(true) interrupts the wait; the
					// outer catch turns that into a failed result.
					MAP_SEMAPHORE.acquire();	// will interrupt if task is cancelled
					// The permit is recorded on the listener under its lock, so whichever runs
					// first, the finally below or listener.release, returns it, and clearing the
					// field under the same lock gives it back once.
					synchronized (client) { client.mySemaphore = MAP_SEMAPHORE; }
				}
		        try {
		    	    if (specs.isAppInForeground()) {
		    	   	  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		    	    } else {
		    	   	  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		    	    }
		    	    // findFile yields an empty builder when nothing matches; a non-empty name
		    	    // means a finished map may already exist on disk.
		    	    result.fileName = specs.fileOps.findFile(specs.fileFilter);
		    	    if (result.fileName.length() > 0) {
		    	    	loadFromCache(specs, result);
		    	    	if (result.succeeded) {
			    			return result;
		    	    	}
				    }
					try {
						// getConstructor finds only public constructors, so a subclass needs a
						// public one taking MapSpecs; any reflection failure becomes a
						// MapException.
						Constructor<? extends MapGraphics> mapConstructor = specs.drawingClass.getConstructor(MapSpecs.class); 
						map = mapConstructor.newInstance(specs); 
					} catch (Throwable e) {
						throw new MapException("Instantiation error");
					}
					map.draw(this);
		    	    // Only full-resolution images are saved, so a map that draw downsampled is
		    	    // shown but never cached.
		    	    if (Utility.isValid(result.image) && result.sampleSize == 1) {
		    	    	try {
							result.fileName = specs.fileOps.saveBitmap(result.fileName, result.image);
							// Uses the name that saveBitmap returned, which becomes the result's
							// file name; an empty name marks the result failed.
							specs.clearCache("map", result.fileName);
							result.succeeded = result.fileName.length() > 0;
		    	    	} catch (Exception e) {
			            	result.succeeded = false;
			            	// On a save error the bitmap is recycled and the result fails, so the
			            	// client never gets an image that was not saved.
			            	result.image = Utility.recycle(result.image);
			    			} 
		    	    }
		        } finally {
		    		if (USE_SEMAPHORE) {
		    			synchronized (client) {
		    				if (client.mySemaphore != null) {
		    					MAP_SEMAPHORE.release();
		    					client.mySemaphore = null;
		    				}
		    			}
		    		}
		    	}
		    } catch(Exception e) {
		    	// Any exception, including a cancellation raised from showProgress, ends here with
		    	// a failed result and the message in detailMessage.
		    	Log.e(TAG, e.getMessage() + " at line ");
		    	if (result == null) {
		    		result = new MapResults();
		    	}
		    	result.succeeded = false;
		    	result.image = null;
		    	result.detailMessage = e.getMessage();
		    }
		    return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... messageIds) {
			// The bar advances by the number of ids posted, not by their values: showProgress(id,
			// 3) posts three entries, first the id and then nulls, so the bar moves 3 steps and
			// shows id.
			result.currentIncrement += messageIds.length;
			result.currentMessageID = messageIds[0];
			// Once the listener is released, the next progress update cancels the task; draw then
			// throws at its next showProgress through the isCancelled check.
			if (client.released) {
				cancel(true);
			} else {
				client.onProgress(result);
			}
		}

	    @Override
	    protected void onPostExecute(MapResults result) {
            if (!result.succeeded) {
            	Log.i(TAG, "Removing completed map drawing task from queue. "
            			+ "succeeded:" + result.succeeded 
            			+ ", id: " + specs.getId()
            			+ ", message: " + result.detailMessage);
            }
            // A released listener will not take the image, so it is recycled here to free its
            // memory.
            if (client.released) {
            	if (Utility.isValid(result.image)) {
            		result.image.recycle();
            	}
            } else {
            	client.onCompletion(result);
            }
            // Drops the listener's reference to this finished task so release no longer cancels
            // it.
            client.task = null;	// free client
	    }
	}
	
	public static class MapResults {
		public int currentIncrement;
		public int currentMessageID;
		public StringBuilder fileName;
		public long timestamp;
        public boolean succeeded = false;
    	public Bitmap image = null;
    	public String detailMessage = "";
    	public int sampleSize = 1;
	    /**
	     * A cancelled task becomes a MapException, which aborts draw between steps; an increment
	     * of 0 posts nothing. Example: showProgress(0, 2, task) posts {0, null}, advancing the bar
	     * by 2 with message id 0.
	     */
	    public void showProgress(int messageID, int increment, DrawingTask task) throws MapException {
			if (task != null) {
		    	if (task.isCancelled()) {
		    		throw new MapException("drawMap interrupted");
		    	} else if (increment > 0) {
		    		Integer[] messageIds = new Integer[increment];
		    		messageIds[0] = messageID;
		    		task.showProgress(messageIds);
		    	}
			}
	    }
	}
	
	/**
     * Loads a previously cached map image into results, halving the sample size
     * on out-of-memory errors when downsampling is allowed.
     * 
     * @param specs
     * @param results
     */
	private static void loadFromCache(MapSpecs specs, MapResults results) {
		// Tries sample sizes 1, 2 and 4; an OutOfMemoryError at 4 raises the size to 8, the loop
		// stops, and the image stays null. Without downsampling the first OOM ends the loop.
		android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
		opts.inPreferredConfig = specs.mainConfig;
		opts.inSampleSize = 1;
		while (opts.inSampleSize < 8) {
			try {
				// Asks for a collection before each decode so a retry has as much free memory as
				// possible.
				System.gc();
				results.image = specs.fileOps.loadBitmap(results.fileName, specs.isMutableNeeded(), opts);
				break;
			} catch (OutOfMemoryError e) {
				if (specs.allowDownsampling()) {
					opts.inSampleSize *= 2;
				} else {
					break;
				}
			}
		}
		// Success is judged only by whether a bitmap came back; the timestamp comes from specs,
		// not from the file.
		if (results.image != null) {
			results.succeeded = true;
			results.timestamp = specs.getTime();
		}
	}

	/**
	 * Delivers a cached map directly to the client, or queues a DrawingTask which
	 * reports progress and completion to the client.
	 */
	@TargetApi(11)
	public static void requestMap(Context context, MapSpecs specs, MapDrawingListener client) {
		specs.getId();
		MapResults result = new MapResults();
			// The cache check runs on the calling thread; a hit calls onCompletion at once and no
			// task is created.
			result.fileName = specs.fileOps.findFile(specs.fileFilter);
		    if (result.fileName.length() > 0) {
		    	loadFromCache(specs, result);
		    }
			if (result.image != null) {
				client.onCompletion(result);
				return;
			}
		DrawingTask mapDrawer = new DrawingTask(specs, client);
		// Tells the client the request is queued before the task starts, because the serial
		// executor may hold it behind other tasks.
		mapDrawer.result.currentIncrement = 1;
		mapDrawer.result.currentMessageID = R.string.in_map_queue;
		client.onProgress(mapDrawer.result);

		if (BaseApp.PLATFORM_VERSION >= 11 ) {
			mapDrawer.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			mapDrawer.execute();
		}
	}

	// Subclasses MUST have a constructor that takes MapSpecs as the sole parameter 
	public MapGraphics(MapSpecs newSpecs) {
		specs = newSpecs;
	}
    /**
     * Composes the map on result.image layer by layer inside a retry loop; each layer is found
     * locally, downloaded, or found by a fallback filter, then loaded with its own OOM retries.
     */
    protected void draw(DrawingTask drawingTask) throws MapException {
    	MapResults result = drawingTask.result;
    	Calendar whenCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	// The calendar is in UTC and shifted by addMinutes converted to milliseconds; the shadow
    	// is drawn for this moment.
    	whenCal.setTimeInMillis(specs.getTime() + specs.addMinutes * 60L * 1000L);
		result.fileName = new StringBuilder(specs.filePrefix).append(specs.getTimestamp()).append(".jpg"); 
	    // Calendar.MONTH counts from zero, so +1 gives 1 to 12; a March time picks the surface
	    // file ending in 3.jpg.
	    StringBuilder basemapName = new StringBuilder(specs.basePrefix("surface"))
   		 	.append(whenCal.get(Calendar.MONTH) + 1).append(".jpg");
	    // The name holds whole days since the epoch of the file time: a file time of 172800000 ms
	    // gives day 2.
	    StringBuilder iceName = new StringBuilder(specs.basePrefix("ice"))
	    		.append(specs.getFileTime()/86400000L).append(".jpg");	// days
		// The name holds whole hours since the epoch times CLOUD_INTERVAL; with an interval of 1
		// it is just the hour count.
		StringBuilder cloudName = (new StringBuilder(specs.basePrefix("clouds")))
				.append(CLOUD_INTERVAL * (specs.getFileTime()/3600000L));	// hours
		if (USE_CLOUD_FILTER) {
			cloudName.append(".jpg");
		} else {
			cloudName.append(".png");
		}
	    StringBuilder citylightsName = new StringBuilder(specs.basePrefix("night")).append("0.jpg");
	    // Only background runs wait for storage to become available; foreground runs go on at
	    // once.
	    if (!specs.isAppInForeground()) {
	    	specs.fileOps.waitForSD();
	    }
		android.graphics.BitmapFactory.Options globalOpts = new android.graphics.BitmapFactory.Options();
		
		globalOpts.inSampleSize = 1;	// optimism reigns...
		// Each pass draws the whole map; the OutOfMemoryError handler nulls the image and halves
		// the sizes, so the loop redraws smaller, while every other way out either throws or ends
		// with an image.
		while (result.image == null) {
			try {
				int imageHeight = specs.imageHeight;
				// Destination 0 gets one extra pixel row in the output bitmap.
				if (specs.destination == 0) {
					imageHeight++;
				}
				result.image = Bitmap.createBitmap(specs.imageWidth, imageHeight, specs.mainConfig);
				Canvas gc = new Canvas(result.image);
				if (specs.mapHeight < specs.imageHeight) {
					gc.drawColor(BACKGROUND_COLOR);
				}
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				// ------------- basemap
				StringBuilder foundName = specs.fileOps.findFile(basemapName);
				if (foundName.length() > 0) {
					result.showProgress(R.string.verifying_cache, 1, drawingTask);
				} else {
					result.showProgress(R.string.downloading_basemap, 1, drawingTask);
					foundName = specs.fileOps.fetchBitmap(basemapName, specs.isAppInForeground());
					if (foundName.length() > 0) {
						basemapName = foundName;
					} else {	// fall back to default (non-custom or non-configged)
						foundName = specs.fileOps.findFile(new FileOperations.FallbackFilter(basemapName));
						if (foundName.length() == 0) {
							throw new MapException("drawMap unable to find basemap");
						}
					}
				}
	            result.showProgress(R.string.loading_basemap, 1, drawingTask);
	            // The basemap needs no alpha, so RGB_565 halves its memory compared with
	            // ARGB_8888.
	            globalOpts.inPreferredConfig = Bitmap.Config.RGB_565;	// RGB_565 to cut memory
				Bitmap basemap = specs.fileOps.loadBitmap(foundName, false, globalOpts);
				if (basemap != null) {
					gc.save();
					// Scales about the point (0, margin) so the basemap spans the canvas width and
					// its top stays at margin: a 2048-wide basemap on a 1024-wide canvas gets a
					// scale of 0.5.
					if (gc.getWidth() != basemap.getWidth()) {
						float scale = ((float) gc.getWidth()) / basemap.getWidth();
						gc.scale(scale, scale, 0, specs.margin);
					}
					gc.drawBitmap(basemap, 0, specs.margin, null);
					gc.restore();
					basemap.recycle();
					specs.clearCache("surface", foundName);
				} else {
					throw new MapException("drawMap unable to load basemap");
				}
				// End basemap
				// ------------------------------ Ice
				if (specs.drawIce ) {
					foundName = specs.fileOps.findFile(iceName);
					if (foundName.length() > 0) {
						result.showProgress(R.string.verifying_cache, 1, drawingTask);
						iceName = foundName;
					} else {
						result.showProgress(R.string.downloading_ice, 1, drawingTask);
						foundName = specs.fileOps.fetchBitmap(iceName, specs.isAppInForeground());
						if (foundName.length() > 0) {
							iceName = foundName;
						} else {
							iceName = specs.fileOps.findFile(new FileOperations.FallbackFilter(iceName));
							if (iceName.length() == 0) {
								throw new MapException("drawMap unable to find ice");
							}
						}
					}
					result.showProgress(R.string.loading_ice, 1, drawingTask);
					Bitmap ice = null;
					FilteredImage iceOverlay = null;
					BitmapFactory.Options iceOpts = new BitmapFactory.Options();
					iceOpts.inSampleSize = globalOpts.inSampleSize;
					// ARGB_4444 keeps an alpha channel, which the ice filter writes, at half the
					// memory of ARGB_8888.
					iceOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
					boolean iceLoaded = false;
					// The loop exits by break after a load; after an OutOfMemoryError at sample
					// size 4 the size becomes 8, the loop stops with no overlay, and ice is left
					// out without an error.
					while (!iceLoaded && iceOpts.inSampleSize < 8) {
						try {
							iceOverlay = FilteredImage.getInstance(
									specs.fileOps.loadBitmap(iceName, false, iceOpts),
									ICE_FILTER);
							break;
						} catch (OutOfMemoryError e) {
							iceOpts.inSampleSize *= 2;
			    			Log.w(TAG, "OOM in mapGraphics.draw.ice; dropping back to inSampleSize of " + iceOpts.inSampleSize);
		    			}
					}
					if (iceOverlay != null) {
						ice = iceOverlay.bitmap;
						if (Utility.isValid(ice)) {
							iceOverlay.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
							gc.save();
					    	// Integer ratio of the two sample sizes: ice decoded at 4 while the
					    	// map is at 1 is scaled by 4 so it covers the same area.
					    	if (iceOpts.inSampleSize != globalOpts.inSampleSize) {
					    		int multiplier = iceOpts.inSampleSize / globalOpts.inSampleSize;
					    		gc.scale(multiplier, multiplier, 0, specs.margin);
					    	}
							gc.drawBitmap(ice, 0, specs.margin, iceOverlay.paint);
							gc.restore();
							ice.recycle();
						}
						paint.setColorFilter(null);
					}
				}else {
					// With no ice, the bar still moves two steps (find or download, then load), so
					// the total step count stays the same.
					result.showProgress(0, 2, drawingTask);
				}
				specs.clearCache("ice", iceName);
				// ----------------------- SHADOW AND NIGHT	
				Bitmap shadowImage = null;
				Bitmap cloudStaging;
				cloudStaging = null;
				// Divides the shadow size; doubled after each OutOfMemoryError while the shadow is
				// drawn.
				int scaleFactor = 1;
				if (specs.drawShadow){
					result.showProgress(R.string.creating_shadow, 1, drawingTask);
					boolean shadowLoaded = false;
					// Tries the shadow at map size divided by 1, 2 and 4; an OOM while building or
					// drawing it doubles the factor, and no shadow by 4 throws below.
					while (!shadowLoaded && scaleFactor < 8) {
						try {
							MapShadow shadow = new MapShadow(
									specs.mapWidth/scaleFactor, specs.mapHeight/scaleFactor, specs.projection, specs.fileOps);
							try {
								shadowImage = shadow.drawMapShadow(whenCal);
								break;
							} catch (OutOfMemoryError e) {
						}
						} catch (OutOfMemoryError e) {
						}
						scaleFactor *= 2;
		    			Log.w(TAG, "OOM in mapGraphics.drawMapShadow; dropping back to shadowScale of " + scaleFactor);
					}
					if (shadowImage == null) {
						throw new MapException("drawMap unable to create shadow");
					}
				// ---------- citylights ----------
					if (specs.drawCitylights) {
						foundName = specs.fileOps.findFile(citylightsName);
						if (foundName.length() > 0) {
							result.showProgress(R.string.verifying_cache, 1, drawingTask);
							citylightsName = foundName;
						} else {
							result.showProgress(R.string.downloading_citylights, 1, drawingTask);
							foundName = specs.fileOps.fetchBitmap(citylightsName, specs.isAppInForeground());
							if (foundName.length() == 0) {
								throw new MapException("drawMap unable to find citylights");
							}
							citylightsName = foundName;
						}
						result.showProgress(R.string.loading_citylights, 1, drawingTask);
						Bitmap citylights = null;
						android.graphics.BitmapFactory.Options lightsOpts = new android.graphics.BitmapFactory.Options();
						lightsOpts.inSampleSize = globalOpts.inSampleSize;
						lightsOpts.inPreferredConfig = Bitmap.Config.RGB_565;
						boolean lightsLoaded = false;
						while (!lightsLoaded && lightsOpts.inSampleSize < 8) {
							try {
								citylights = specs.fileOps.loadBitmap(citylightsName, false, lightsOpts);
								break;
							} catch (OutOfMemoryError e) {
								lightsOpts.inSampleSize *= 2;
				    			Log.w(TAG, "OOM in mapGraphics.draw.citylights; dropping back to inSampleSize of " + lightsOpts.inSampleSize);
							}
						}
						if (citylights != null) {
							if (specs.drawClouds) {
								// An alpha-only copy of the bare shadow is kept before city lights
								// are masked into it, because the clouds are shaded by the shadow
								// alone.
								cloudStaging = shadowImage.copy(Bitmap.Config.ALPHA_8, true);
							}
							// Apply mask
							result.showProgress(R.string.applying_shadow, 1, drawingTask);
							// SRC_IN keeps city light pixels only where the shadow has alpha, so
							// lights show only on the night side.
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
							gc =  new Canvas(shadowImage);
							if (shadowImage.getWidth() != citylights.getWidth()) {
								float scale = ((float) shadowImage.getWidth()) / citylights.getWidth();
								gc.scale(scale, scale);
							}
							gc.drawBitmap(citylights, 0, 0, paint);
							citylights.recycle();
							// The masked shadow, now carrying the lights, is drawn onto the map,
							// scaled to the canvas width around the margin.
							gc = new Canvas(result.image);
							gc.save();
							if (gc.getWidth() != shadowImage.getWidth()) {
								float scale = ((float) gc.getWidth()) / shadowImage.getWidth();
								gc.scale(scale, scale, 0, specs.margin);
							}
							gc.drawBitmap(shadowImage, 0, specs.margin, null);
							gc.restore();
							shadowImage.recycle();
							if (specs.drawClouds) {
								// The pure shadow comes back from the staged copy so the cloud
								// step can shade the clouds with it.
								shadowImage = cloudStaging.copy(Bitmap.Config.ALPHA_8, true);
								cloudStaging.recycle();
							}
						} else {
							throw new MapException("drawMap unable to load citylights");
						}
					} else {
						// An increment of 3 accounts for the city-light steps that are skipped.
						result.showProgress(R.string.applying_shadow, 3, drawingTask);	// skip a couple
						// Without city lights the shadow is drawn directly onto the map.
						gc = new Canvas(result.image);
						gc.save();
						if (gc.getWidth() != shadowImage.getWidth()) {
							float scale = ((float) gc.getWidth()) / shadowImage.getWidth();
							gc.scale(scale, scale, 0, specs.margin);
						}
						gc.drawBitmap(shadowImage, 0, specs.margin, null);
						gc.restore();
						if (!specs.drawClouds) {
							// otherwise the shadow is still needed for clouds
							shadowImage.recycle();
						}
					}
					specs.clearCache("night", citylightsName);
				} else {
					// Without a shadow the bar skips four steps: create shadow, find lights, load
					// lights and apply, matching the shadow path's count.
					result.showProgress(0, 4, drawingTask);	// Move progress bar past shadow 
				}
				
				// -------------------------- CLOUDS
				if (specs.drawClouds) {
					// Same lookup order as the basemap: local file, download, then fallback
					// filter.
					foundName = specs.fileOps.findFile(cloudName);
					if (foundName.length() > 0) {
						result.showProgress(R.string.verifying_cache, 1, drawingTask);
						cloudName = foundName;
					} else {
						result.showProgress(R.string.downloading_clouds, 1, drawingTask);
						foundName = specs.fileOps.fetchBitmap(cloudName, specs.isAppInForeground());
						if (foundName.length() > 0) {
							cloudName = foundName;
						} else {
							cloudName = specs.fileOps.findFile(new FileOperations.FallbackFilter(cloudName));
							if (cloudName.length() == 0) {
								throw new MapException("drawMap unable to find clouds");
							}
						}
					}
					result.showProgress(R.string.loading_clouds, 1, drawingTask);
					Bitmap clouds = null;
					Paint cloudPaint;
					boolean stagedClouds = false;
					
					boolean cloudsLoaded = false;
					android.graphics.BitmapFactory.Options cloudOpts = new android.graphics.BitmapFactory.Options();
					cloudOpts.inSampleSize = globalOpts.inSampleSize;
					cloudOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					boolean reducedBitmap = false;
					// The first OutOfMemoryError switches to ARGB_4444 at the same size; later
					// ones double the sample size until it reaches 8.
					while (!cloudsLoaded && cloudOpts.inSampleSize < 8) {
						try {
							clouds = specs.fileOps.loadBitmap(
									cloudName, false, cloudOpts);
							break;
						} catch (OutOfMemoryError e) {
		        			if (!reducedBitmap) {
		        				Log.w(TAG, "OOM in mapGraphics.draw.clouds; dropping back to ARGB_4444");
		    					cloudOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		    					reducedBitmap = true;
		    				} else {
								cloudOpts.inSampleSize *= 2;
				    			Log.w(TAG, "OOM in mapGraphics.draw.clouds; dropping back to inSampleSize of " + cloudOpts.inSampleSize);
		    				}
						}
					}
					if (clouds == null) {
						throw new MapException("drawMap unable to load clouds");
					}
					// The filter yields a new bitmap and paint; a null bitmap here means filtering
					// failed.
					if (USE_CLOUD_FILTER) {
						FilteredImage cloudOverlay = FilteredImage.getInstance(clouds, CLOUD_FILTER);
						clouds = cloudOverlay.bitmap;
						cloudPaint = cloudOverlay.paint; 
						if (clouds == null) {
							throw new MapException("drawMap unable to filter clouds");
						}
					} else {
						cloudPaint = new Paint();
					}
					// With a shadow, the clouds go onto their own staging bitmap so the shadow
					// darkens only the clouds and not the surface already on the map.
					if (specs.drawShadow) {
						cloudStaging = null;
						boolean stagingLoaded = false;
						reducedBitmap = false;
						int sampleDivisor = 1;
						Bitmap.Config config = Bitmap.Config.ARGB_8888;
						// The staging bitmap drops to ARGB_4444 first, then to half size at each
						// further failure; if none fits, the clouds are drawn unshaded.
						while (!stagingLoaded && sampleDivisor < 8) {
							try {
								cloudStaging = Bitmap.createBitmap(
										clouds.getWidth()/sampleDivisor, clouds.getHeight()/sampleDivisor, config);
								break;
							} catch (OutOfMemoryError e) {
			        			if (!reducedBitmap) {
			        				Log.w(TAG, "OOM in mapGraphics.draw.staging; dropping back to ARGB_4444");
			    					config = Bitmap.Config.ARGB_4444;
			    					reducedBitmap = true;
			    				} else {
			    					sampleDivisor *= 2;
					    			Log.w(TAG, "OOM in mapGraphics.draw.staging; dropping back to sampleSize of " + sampleDivisor);
			    				}
			    			}
						}
						if (cloudStaging == null) { // fall back to drawing clouds without shadow
		    				// The clouds go down the unshadowed path below; the shadow is no
		    				// longer needed.
		    				shadowImage.recycle();
						} else {
							gc = new Canvas(cloudStaging);
							gc.save();
							if (clouds.getWidth() != cloudStaging.getWidth()) {
								float scale = ((float) cloudStaging.getWidth()) / clouds.getWidth();
								gc.scale(scale, scale);
							}
							gc.drawBitmap(clouds, 0, 0, cloudPaint);
							gc.restore();
							clouds.recycle();
							// Apply shadow (as SRC_ATOP): images should now be the same size, but check that in any case
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)); 
							if (shadowImage.getWidth() != cloudStaging.getWidth()) {
								float scale = ((float) cloudStaging.getWidth()) / shadowImage.getWidth();
								gc.scale(scale, scale);
							}
							// With SRC_ATOP the shadow covers only pixels where clouds exist and
							// keeps the clouds' alpha, so clear sky stays transparent.
							gc.drawBitmap(shadowImage, 0, 0, paint);
							shadowImage.recycle();
							gc = new Canvas(result.image);
							gc.save();
							if (gc.getWidth() != cloudStaging.getWidth()) {
								float scale = ((float) gc.getWidth()) / cloudStaging.getWidth();
								gc.scale(scale, scale, 0, specs.margin);
							}
							gc.drawBitmap(cloudStaging, 0, specs.margin, null);
							gc.restore();
							cloudStaging.recycle();
							// Marks the clouds as already on the map so the unshaded path below is
							// skipped.
							stagedClouds = true;
						}
					}
					if (!stagedClouds) {
						// Unshaded path: clouds are laid straight over the map with SRC_OVER,
						// scaled to the canvas width.
						cloudPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); 
						gc = new Canvas(result.image);
						gc.save();
						if (gc.getWidth() != clouds.getWidth()) {
							float scale = ((float) gc.getWidth()) / clouds.getWidth();
							gc.scale(scale, scale, 0, specs.margin);
						}
						gc.drawBitmap(clouds, 0, specs.margin, cloudPaint);
						gc.restore();
						clouds.recycle();
						result.showProgress(R.string.applying_clouds, 1, drawingTask);
					}
				} else {
					// Without clouds the bar skips the find and load steps.
					result.showProgress(0, 2, drawingTask);	// skip to next major step
				} 
				// Clears the cached cloud files using the cloud name found above.
				specs.clearCache("clouds", cloudName);
				if (specs.drawShadow) {
					shadowImage.recycle();
				} 
			} catch (OutOfMemoryError e) {
				// Global downsampling doubles the sample size from 1 to 2 to 4, records it in
				// result.sampleSize and halves all spec sizes: 2048x1024 becomes 1024x512 at
				// sample 2. An OOM at 4, or when downsampling is not allowed, throws.
				if (specs.allowDownsampling() && globalOpts.inSampleSize < 4) {
					result.image = null;
					globalOpts.inSampleSize = result.sampleSize = globalOpts.inSampleSize * 2;
					specs.imageWidth /= 2;
					specs.imageHeight /= 2;
					specs.mapWidth /= 2;
					specs.mapHeight /= 2;
		            Log.w(TAG, "Out of memory: downsampling globally to factor " + globalOpts.inSampleSize);
				} else {
					e.printStackTrace();
					if (specs.allowDownsampling()) {
						throw new MapException("Out of memory: downsampling limit reached (" + globalOpts.inSampleSize + ")");
					} else {
					   	throw new MapException("Out of memory: downsampling not permitted");
					}
				}
			} 
		}
		// When map and image widths differ, the finished bitmap is rescaled to the image size,
		// without filtering.
		if (specs.mapWidth != specs.imageWidth) {
			System.gc();
			result.image = Bitmap.createScaledBitmap(
					result.image, specs.imageWidth, specs.imageHeight, false);
		}
		// Reached only after the loop ends with an image.
		result.succeeded = true;
		result.timestamp = specs.getTime();
	}
	    
	/**
	 * Receives progress and completion on the UI thread and can end its task early through
	 * release.
	 */
	public static abstract class MapDrawingListener {
		/**
		 * The semaphore permit held for this listener's task; it is set and cleared under this
		 * object's lock.
		 */
		private Semaphore mySemaphore = null;
		/**
		 * Read on the UI thread by the task's progress and completion handlers to drop work nobody
		 * will use.
		 */
		protected boolean released = false;
		protected DrawingTask task;	// convenience client reference to implementing task
		@Override
		public String toString() {
			// Gives the simple name of the class that encloses the listener subclass.
			return getClass().getEnclosingClass().getSimpleName();
		}
		
		protected MapDrawingListener(MapSpecs specs) {
		}
		
		public void onProgress(MapResults progressed) {
		}
		
		public abstract void onCompletion(MapResults result);
		
		/**
		 * Marks the listener released so the task cancels itself at its next progress update and
		 * recycles its image on completion; with abandonSemaphore the task is cancelled at once.
		 * Any permit still held is then returned so the next queued task can start while this one
		 * winds down.
		 */
		public void release(Boolean abandonSemaphore) {
			this.released = true;
			if (abandonSemaphore && task != null) {
				task.cancel(true);
			}
			synchronized (this) {
				if (mySemaphore != null) {
					mySemaphore.release();
					mySemaphore = null;
				}
			}
		}
	}
}
