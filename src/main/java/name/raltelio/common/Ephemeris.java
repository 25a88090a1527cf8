/*
 * Computes sunrise and sunset for one local calendar date, place and event altitude. riseset turns
 * the date into a day count and finds sidereal time. It takes the sun's right ascension and
 * declination from sunpos at local midnight and one day later. It then walks the day in 24 hourly
 * steps, fitting a quadratic to the sun's altitude function to find each crossing, whose time and
 * azimuth fill a RiseSetData.
 */
package name.raltelio.common;

import java.util.Calendar;
import java.util.TimeZone;

public class Ephemeris {
    private static final double DR = Math.PI / 180;
    private static final double K1 = 0.26251616834300473;
    private static final double P2 = 2 * Math.PI;
    
    /*
     * Approximate position of the sun for day number T:
     * A5: right ascension, D5: declination, both in radians.
     */
    private static class Position {
    	double A5, D5;
    }
    /**
     * Returns right ascension A5 and declination D5 in radians; atan(S / sqrt(1 - S * S)) equals
     * asin(S) for |S| < 1. Only the fractional parts of L and G are kept before scaling to
     * radians.
     */
    private static Position sunpos(double T, double TT) {
    	Position result = new Position();
    	double L = 0.779072 + 0.00273790931 * T;
		double G = 0.993126 + 0.0027377785 * T;
		L -= (int)L;
		G -= (int)G;
		L *= 2 * Math.PI;
		G *= 2 * Math.PI;
		double V = 0.39785 * Math.sin(L);
		V -= 0.01 * Math.sin(L - G);
		V += 0.00333 * Math.sin(L + G);
		V -= 0.00021 * TT * Math.sin(L);
		double U = 1 - 0.03349 * Math.cos(G);
		U -= 0.00014 * Math.cos(2 * L);
		U += 0.00008 * Math.cos(L);
		double W = -0.0001 - 0.04129 * Math.sin(2 * L);
		W += 0.03211 * Math.sin(G);
		W += 0.00104 * Math.sin(2 * L - G);
		W -= 0.00035 * Math.sin(2 * L + G);
		W -= 0.00008 * TT * Math.sin(G);
		double S = W / Math.sqrt(U - V * V);
		result.A5 = Math.atan(S / Math.sqrt(1 - S * S)) + L;
		
		S = V / Math.sqrt(U);
		result.D5 = Math.atan(S / Math.sqrt(1 - S * S));
		
        return result;
    }
    
	public static RiseSetData riseset(double targetLat, double targetLon, Calendar targetDate, double targetAlt) {
		
		RiseSetData result = new RiseSetData();
		double[] Aa = new double[2];
		double[] Da = new double[2];
		
		double d = targetLon / 360.;
		TimeZone zone = targetDate.getTimeZone();
		// Zone offset at that instant, in hours: UTC+2 gives 2, so Z0 below is -2/24 of a day.
		double H = ((float)zone.getOffset(targetDate.getTimeInMillis()))/3600000F;
		int Y = targetDate.get(Calendar.YEAR);
		int M = targetDate.get(Calendar.MONTH) + 1;
		int Day = targetDate.get(Calendar.DAY_OF_MONTH);
		Calendar baseTime = Calendar.getInstance(zone);
		baseTime.set(Y, M - 1, Day, 0, 0, 0);
		
	/* Task 2 */
	double Z0 = -H/24.;
	
	int G = 1;
	if (Y < 1583) G = 0;     /*  Gregorian calendar? */
	double F = -0.5;
	// J builds an integer day count from Y, M and Day with integer division; the Gregorian term J3
	// applies only when G is 1.
	int J = -(((M + 9)/12 + Y) * 7 / 4);
	int J3 = 0;
	if (G != 0) {
		double S = Math.signum(M - 9);
		double A = S * (M - 9);
        J3 = (int)(Y + (int)(A / 7.) * S);
        J3 = -((J3 / 100 + 1) * 3 / 4);
	}
	J += M*275/9 + Day + G*J3;
	J += G*2 + Y*367 + 1721027;
	
	if (F < 0) {
	    F++;
	    J--;
	}
	
	/* Task 4 */
	double T = J - 2451545 + F;
	double TT = T / 36525. + 1;
	double T0 = T / 36525.;
	
	/* Task 5 */
	double S = 24110.5 + 8640184.813 * T0;
	S += 86636.6 * Z0;
	S += 86400 * d;
	S /= 86400.0;
	S = S - (int)S;
	/* Calculate T0 Sidereal time Gr. */
	T0 = 360 * S * DR;
	
	/* Task 6 - Positions of sun */
	T = T + Z0;
	// T was shifted by Z0 to local midnight; the second call, one day later, gives the end point
	// for the hourly interpolation.
	Position sun = sunpos(T, TT);
	Aa[0] = sun.A5;
	Da[0] = sun.D5;
	T += 1;
	sun = sunpos(T, TT);
	Aa[1] = sun.A5;
	Da[1] = sun.D5;
	
	/* Task 7 */
	
	/* Elevation of sun at sunrise */
	if (Aa[1] < Aa[0]) Aa[1] += P2;
	// targetAlt is in radians, so Z is sin(targetAlt), and each V below is the sine of the sun's
	// altitude minus Z: positive above the event altitude, negative below it.
	double Z1 = Math.PI / 2 - targetAlt; /* parameter */
	S = Math.sin (DR * targetLat);
	double C = Math.cos (DR * targetLat);
	double Z = Math.cos (Z1);
	
	int X = 23; /* Hourly steps through the day */    /* Task 8 */
	
	int M7 = 0, W7 = 0;
	double A0 = Aa[0], D0 = Da[0];
	double DA = Aa[1] - Aa[0];
	double DD = Da[1] - Da[0];
	double V0 = 0;
	for (double C0 = 0.0; C0 <= X; C0++) {
		double P = (1.0 + C0) / (X + 1);   /* Task 9 */
		double A2 = Aa[0] + P * DA;
		double D2 = Da[0] + P * DD;
		double L0 = T0 + K1 * C0;
		double L2 = L0 + K1;
		double H0 = L0 - A0;
		double H2 = L2 - A2;
		double H1 = (H2 + H0) / 2;   /* Task 10 */
		double D1 = (D2 + D0) / 2;
		// V0 is computed only for the first hour; later hours reuse the previous V2.
		if (C0 <= 0) 
			V0 = Math.sin (D0) * S + Math.cos (D0) * C * Math.cos (H0) - Z;     /* Task 11 */
		double V2 = Math.sin (D2) * S + Math.cos (D2) * C * Math.cos (H2) - Z;   /* Task 12 */
		if (Math.signum(V0) != Math.signum(V2)) {  /* Step 13 */
			double V1 = Math.sin (D1) * S + Math.cos (D1) * C * Math.cos (H1) - Z;
			// A and B give V(e) = A e² + B e + V0, which passes through V0, V1 and V2 at e = 0,
			// 0.5 and 1.
			double A = 2 * V2 - 4 * V1 + 2 * V0;   /* Task 14 */
			double B =4 * V1 - 3 * V0 - V2;
			double D = B * B - 4 * A * V0;        /* Task 15 */
			
			if (D >= 0) {                         /* otherwise no events */
				D = Math.sqrt (D);           /* Task 16 */
				boolean rising = false;
				
				if ((V0 < 0) && (V2 > 0)) { rising = true; M7 = 1; } /* rises */;  /* Task 17 */
				if ((V0 > 0) && (V2 < 0)) { rising = false; W7 = 1; } /* sets */;
				
				double E = (-B + D) / (2 * A);               /* Task 18 */
				if ((E > 1) || (E < 0)) E = (-B - D) / (2 * A);
				
				// For example, C0 = 6 and E = 0.25 give T3 = 6.25, so the event is 6 h 15 min
				// after local midnight.
				double T3 = C0 + E + 0;   /* Task 19 */
				if (rising) {
					result.rise = (long)((double)baseTime.getTimeInMillis() + T3 * 3600000.0);
					result.rise = Utils.roundToSeconds(result.rise, 60);
				}
				else {
					result.set = (long)((double)baseTime.getTimeInMillis() + T3 * 3600000.0);
					result.set = Utils.roundToSeconds(result.set, 60);
				}

				/* Task 20 */
				double H7 = H0 + E * (H2 - H0);
				double D5 = D0 + E * (D2 - D0);
				double N7 = -Math.cos (D5) * Math.sin (H7);
				double D7 = Math.sin (D5) * C - Math.cos (D5) * S * Math.cos (H7);
				double AZ = Math.atan (N7 / D7) / DR;
				if (D7 < 0) AZ += 180;
				if (AZ < 0) AZ += 360;
				if (AZ > 360) AZ -= 360;
				if (rising) {
					result.riseaz = AZ;
				}
				else {
					result.setaz = AZ;
				}
			}
		}
	
	    V0 = V2;    /* Task 21 */
	    A0 = A2;
	    D0 = D2;
    }
	
	// When a kind of event crosses more than once, the later crossing overwrites rise or set. With
	// no crossing at all, the last V0 tells whether the sun stayed below (-1) or above (+1) all
	// day; exactly 0 leaves allday at 0.
	if ((M7 != 0) || (W7 != 0)) {         /* Task 24 */
		if (M7 == 0) result.risep = false; else result.risep = true;
		if (W7 == 0) result.setp = false; else result.setp = true;
	} else if(V0<0) {
		result.risep = false;
		result.setp = false;
		result.allday = -1;
	} else if(V0>0) {
		result.risep = false;
		result.setp = false;
		result.allday = 1;
	}

	return result;
	}
	
	public static class RiseSetData {	
		public RiseSetData() {
			allday = 0;
		}
		public long rise;
		public long set;
		public boolean risep;	// true if exists
		public boolean setp;
		public int allday; // -1 night, 0 normal, +1 day
		public double riseaz;
		public double setaz;
	};
	
	/**
	 * Turns a fractional hour into a Calendar on the current date: 6.5 sets 06:30, leaving the
	 * seconds as they were.
	 */
	public static Calendar hourToCalendar(Double time) {
		Calendar day = Calendar.getInstance();
		int hour = (int)Math.floor(time);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, (int)Math.round((time - hour) * 60));
		return day;
	}
}
