package name.raltelio.common.astro;

import android.annotation.SuppressLint;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.Utils;

public class SolarEclipse extends EclipseEvent
{
	private long          phaseTime;
	public long           penumbralLimit = 0;
	public long           partialLimit   = 0;
	public long           umbralLimit    = 0;
	// Radius of the eclipse, in the same units used for coords.
	public float          radius         = 0.25f;
	public float          center         = 0.6793987f;
	public double         magnitude;

	/**
	 * Finds a solar eclipse, if any, near a given phase of the Moon.
	 *
	 * @param phase
	 *            Reference point in time for eclipse calculation.
	 * @param fastMode
	 *            If {@code true}, searches again from the new moon that was found.
	 * @return {@code null} if there isn't any eclipse.
	 */
	public static SolarEclipse findEclipse(MoonPhase phase, boolean fastMode)
	{
		SolarEclipse result = _findEclipse(phase, fastMode);
		if (result != null)
		{
			result.resizeCoords(fastMode);
		}
		return result;
	}

	/**
	 * Determines whether there's a solar eclipse near a given phase of the Moon.
	 *
	 * @param phase
	 *            Moon phase from which to start searching for an eclipse.
	 * @param fastMode
	 *            If {@code true}, searches again from the new moon that was found.
	 * @return null if there isn't one, else the eclipse.
	 */
	private static SolarEclipse _findEclipse(MoonPhase phase, boolean fastMode)
	{
		AstroCalc.MoonPosition  moon = new AstroCalc.MoonPosition(phase.time, null);
		AstroCalc.SunPosition   sun  = new AstroCalc.SunPosition(phase.time, null);
		// Ecliptic coordinates: the moon's latitude (the sun's is 0) and how far the moon is from
		// the point opposite the sun.
		float          dl   = (float)Math.toDegrees(sun.latEcl + moon.latEcl);
		// Wrapped to a signed range so a small separation on either side stays small instead of
		// nearing 360.
		float          db   = (float)Utils.normalizeDegrees(
				Math.toDegrees(sun.lonEcl - moon.lonEcl) - 180.0);

		// Too far apart for an eclipse.
		if (Math.hypot(dl, db) > 2.1772000789642334)
			return null;

		double K         = MoonPhase.phaseNumber(phase.time, 0.5f);
		double T         = K / 1236.85;
		double T2        = T * T;
		double T3        = T * T2;
		double T4        = T * T3;
		double jdMoon    =
				29.530588861 * K + 2.45155009766E06 + 0.00015437 * T2 - 1.5e-07 * T3
				+ 7.3e-10 * T4;
		double E         = 1.0 - T * 0.002516 - 7.4e-05 * T2;
		double  sunM     = Math.toRadians(Utils.normalizeDegrees(
				29.1053567 * K + 2.5534 - 1.4e-06 * T2 - 1.1e-07 * T3));
		double  moonM    =
				Math.toRadians(Utils.normalizeDegrees(385.81693528 * K + 201.5643 + 0.0107582 * T2
													  + 1.238e-05 * T3 - 5.8e-08 * T4));
		double  f        = Utils.normalizeDegrees(390.67050284 * K + 160.7108 - 0.0016118 * T2
											- 2.27e-06 * T3 + T4 * 1.1e-08);
		double  omega    = Math.toRadians(Utils.normalizeDegrees(124.7746 - 1.56375588 * K + 0.0020672 * T2
																  + T3 * 2.15e-06));
		double  Fr       = Math.toRadians(f - Math.sin(omega) * 0.02665);
		double  a1       = Math.toRadians(K * 0.107408 + 299.77 - T2 * 0.009173);
		double  P        = 0.207 * E * Math.sin(sunM) + 0.0024 * E * Math.sin(2.0 * sunM)
						   - Math.sin(moonM) * 0.0392 + Math.sin(2.0 * moonM) * 0.0116
						   - Math.sin(moonM + sunM) * (0.0073 * E)
						   + 0.0067 * E * Math.sin(moonM - sunM) + Math.sin(2.0 * Fr) * 0.0118;
		double  Q        = 5.2207 - E * 0.0048 * Math.cos(sunM) + 0.002 * E * Math.cos(2.0 * sunM)
						   - Math.cos(moonM) * 0.3299 - 0.006 * E * Math.cos(moonM + sunM)
						   + 0.0041 * E * Math.cos(moonM - sunM);
		double  gamma    = (P * Math.cos(Fr) + Q * Math.sin(Fr))
						   * (1.0 - Math.abs(Math.cos(Fr)) * 0.0048);
		double  u        = 0.0046 * E * Math.cos(sunM) + 0.0059 - Math.cos(moonM) * 0.0182
						   + Math.cos(2.0 * moonM) * 0.0004 - Math.cos(moonM + sunM) * 0.0005;
		double  moonLMinusSunL
						 = (Math.sin(moonM) * -0.4065) + (0.1727 * E * Math.sin(sunM))
						   + (Math.sin(2.0 * moonM) * 0.0161) - (Math.sin(2.0 * Fr) * 0.0097)
						   + (0.0073 * E * Math.sin(moonM - sunM))
						   - (0.005 * E * Math.sin(moonM + sunM)) - (Math.sin(moonM - 2.0 * Fr) * 0.0023)
						   + (0.0021 * E * Math.sin(2.0 * sunM)) + (Math.sin(moonM + 2.0 * Fr) * 0.0012)
						   + (0.0006 * E * Math.sin(2.0 * moonM + sunM)) - (Math.sin(3.0 * moonM) * 0.0004)
						   - (E * 0.0003 * Math.sin(sunM + 2.0 * Fr)) + (Math.sin(a1) * 0.0003)
						   - (Math.sin(sunM - 2.0 * Fr) * (0.0002 * E))
						   - ((0.0002 * E) * Math.sin(2.0 * moonM - sunM))
						   - (Math.sin(omega) * 0.0002);

		long salem = AstroCalc.jdToMSec(jdMoon + moonLMinusSunL);
		// The nested call passes false, so fastMode recurses at most one level.
		if (fastMode)
		{
			// Search again from the new moon that was found.
			return _findEclipse(new MoonPhase(salem), false);
		}

		SolarEclipse test     = new SolarEclipse();
		// x is the longitude difference and y the latitude sum, matching the EclipseCoords
		// argument order.
		test.coords = new EclipseCoords(db, dl);
		test.phaseTime = phase.time;
		test.timeMillis = salem;
		double t2            = 1.0128 - u;
		double umbralCone    = 0.4678 - u;
		double hourlyMotion  = Math.cos(moonM) * 0.04 + 0.5458;
		double t1            = 1.5573 + u;
		double oneSecEarth   = 3.6E06 / hourlyMotion;
		double gamma2        = gamma * gamma;
		// These are half-widths in milliseconds of each phase around timeMillis. A negative square
		// root gives NaN, which casts to 0, so that phase never occurs: isTotal stays false when
		// |gamma| exceeds |umbralCone|.
		test.penumbralLimit = (long)(Math.sqrt(t1 * t1 - gamma2) * oneSecEarth);
		test.partialLimit   = (long)(Math.sqrt(t2 * t2 - gamma2) * oneSecEarth);
		test.umbralLimit    = (long)(oneSecEarth * Math.sqrt(umbralCone * umbralCone - gamma2));
		// Rejects a phase time outside the penumbral window; a zero limit always rejects.
		if (Math.abs(test.phaseTime - test.timeMillis) >= test.penumbralLimit)
			return null;
		// The moon's apparent radius in degrees (358,473,400 / distance in km is arcseconds).
		test.radius = 3.584734E08f / ((float)moon.r * 6378.14f) / 3600.0f;
		test.center = (float)(0.7402999997138977 - u) * (test.radius / 0.27241f);

		// resizeCoords matches the obscured fraction to this magnitude.
		test.magnitude = (t2 - Math.abs(gamma)) / 0.545;
		return test;
	}

	/**
	 * Overlap of the Sun and the Moon, in the same units used for coords.
	 */
	private float getOverlap()
	{
		// Positive while coords lie inside center + radius, and equal to the full diameter 2 *
		// radius at the lower bound.
		return radius + center - coords.getLength();
	}

	private void resizeCoords(boolean fastMode)
	{
		// Only a phase time in the partial window is rescaled; totality and no eclipse keep the
		// raw coords.
		if (isPartial(phaseTime))
		{
			// Reuses this eclipse when both times fall in the same minute, else recomputes from
			// the eclipse time without fastMode.
			SolarEclipse correct = phaseTime / 60000 == timeMillis / 60000
										   ? this
										   : _findEclipse(new MoonPhase(timeMillis),
														  false);
			if (correct != null)
			{
				// The new overlap is resize times the old one, so when correct is this the
				// obscured fraction becomes magnitude. Example: radius 0.25 and magnitude 0.5 give
				// an overlap of 0.25 and a fraction of 0.5.
				float resize = (float)correct.magnitude
							   / (correct.getOverlap() / (correct.radius * 2f));
				coords.setLength(center + radius - resize * getOverlap());
			}
		}
	}

	/**
	 * Gets the time of the moon phase used to find this eclipse.
	 *
	 * @return Time of the moon phase, or the eclipse time if none was set.
	 */
	public long getPhaseTime()
	{
		// Zero means unset, so the eclipse time is used and stored.
		if (phaseTime == 0L)
		{
			phaseTime = this.timeMillis;
		}
		return phaseTime;
	}

	public float getUpperBound()
	{
		return center + radius;
	}

	/**
	 * Obscured fraction of the Sun's diameter at coords.
	 *
	 * @return A float in the range 0 (none) to 1 (totality).
	 */
	public float getObscuredFraction()
	{
		// The fraction runs linearly from 0 at the upper bound to 1 at the lower bound, with no
		// jump at either end.
		if (coords.getLength() > getUpperBound())
			return 0f;
		if (coords.getLength() > getLowerBound())
			return getOverlap() / (radius * 2f);
		return 1.0f;
	}

	public float getLowerBound()
	{
		return center - radius;
	}

	/**
	 * True if the given date/time is within the partial, but not the total, phase of this eclipse.
	 *
	 * @param queryTimeMillis
	 *            Date/time for which to determine eclipse status.
	 * @return true if it's partial, else false.
	 */
	public boolean isPartial(long queryTimeMillis)
	{
		// The partial window excludes the total one, so both are never true together.
		return !isTotal(queryTimeMillis)
			   && (Math.abs(queryTimeMillis - timeMillis) < partialLimit);
	}

	/**
	 * True if the given date/time is within the total phase of this eclipse.
	 *
	 * @param queryTimeMillis
	 *            Date/time for which to determine eclipse status.
	 * @return true if it's total, else false.
	 */
	public boolean isTotal(long queryTimeMillis)
	{
		return Math.abs(queryTimeMillis - timeMillis) < umbralLimit;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString()
	{
		return String.format("%1.0f%% total at %tc", getObscuredFraction() * 100f, getPhaseTime());
	}
}
