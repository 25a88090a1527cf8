/*
 * Wraps the platform SensorManager behind one interface, with getInstance choosing the subclass by
 * BaseApplication.sdkVersion. The subclasses share lookup, register and unregister, and differ
 * only in getRotationMatrixFromVector.
 */
package name.raltelio.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.List;

public abstract class VersionedSensorManager {
	
	public static VersionedSensorManager getInstance(Context context) {
		VersionedSensorManager result;
		if (BaseApplication.sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
			result = new GingerbreadSensorManager();
		}
		else {
			result = new CupcakeSensorManager();
		}
		// The manager is assigned after construction, so subclass constructors must not use
		// mySensorMgr; it stays null until this line runs.
		result.mySensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		return result;
	}
	
	protected SensorManager mySensorMgr;

	public abstract Sensor getSensor(int sensorType);

	public abstract boolean registerListener(SensorEventListener listener, Sensor sensor, int rate);

	public abstract void unregisterListener(SensorEventListener listener);

	public abstract void getRotationMatrixFromVector(float[] R, float[] rotationVector);
	
	private static class CupcakeSensorManager extends VersionedSensorManager {
		
		private CupcakeSensorManager() {
		}

		public Sensor getSensor(int sensorType) {
			List<Sensor> sensorList = mySensorMgr.getSensorList(sensorType);
			// Returns the first sensor the platform lists for the type, or null when the list is
			// empty.
			return sensorList.isEmpty() ? null : sensorList.get(0);
		}

		public boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			return mySensorMgr.registerListener(listener, sensor, rate);
		}

		public void unregisterListener(SensorEventListener listener) {
			mySensorMgr.unregisterListener(listener);
		}

		/**
		 * Below GINGERBREAD, R is left exactly as the caller passed it.
		 */
		public void getRotationMatrixFromVector(float[] R, float[] rotationVector) {
		}
	}

	private static class GingerbreadSensorManager extends CupcakeSensorManager {
		
		public void getRotationMatrixFromVector(float[] R, float[] rotationVector) {
			SensorManager.getRotationMatrixFromVector(R, rotationVector);
		}
	}
}
