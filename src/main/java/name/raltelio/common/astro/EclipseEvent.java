package name.raltelio.common.astro;

/**
 * Base class for eclipse data.
 */
public abstract class EclipseEvent
{
	/** Date/time of this eclipse, as milliseconds since the epoch. */
	public long               timeMillis;
	/**
	 * Position of the eclipse; see {@link EclipseCoords}.
	 */
	public EclipseCoords coords;
}
