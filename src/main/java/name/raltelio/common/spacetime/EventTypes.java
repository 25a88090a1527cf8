/*
 * Gives the string resource ids of this package's location, geocoding, compass and alarm texts as
 * constant fields. Code can then name a text through this class instead of through R.
 */
package name.raltelio.common.spacetime;

/**
 * String resources of the location, geocoding and alarm texts.
 */
public final class EventTypes {
	/**
	 * The first six fields keep their resource names. Further down, the alarm labels and channel
	 * names have field names that differ from their resource names, so a search under one name
	 * misses the other.
	 */
	public static final int geocode_failed = R.string.geocode_failed;
	public static final int continue2 = R.string.continue2;
	public static final int no_results = R.string.no_results;
	public static final int pick_address = R.string.pick_address;
	public static final int cancel = R.string.cancel;
	public static final int geocoding = R.string.geocoding;
	/**
	 * The sixteen compass points run clockwise from north, so neighbours are 360 / 16 = 22.5
	 * degrees apart; for example, east is the fifth, at 90 degrees.
	 */
	public static final int compass_n = R.string.compass_n;
	public static final int compass_nne = R.string.compass_nne;
	public static final int compass_ne = R.string.compass_ne;
	public static final int compass_ene = R.string.compass_ene;
	public static final int compass_e = R.string.compass_e;
	public static final int compass_ese = R.string.compass_ese;
	public static final int compass_se = R.string.compass_se;
	public static final int compass_sse = R.string.compass_sse;
	public static final int compass_s = R.string.compass_s;
	public static final int compass_ssw = R.string.compass_ssw;
	public static final int compass_sw = R.string.compass_sw;
	public static final int compass_wsw = R.string.compass_wsw;
	public static final int compass_w = R.string.compass_w;
	public static final int compass_wnw = R.string.compass_wnw;
	public static final int compass_nw = R.string.compass_nw;
	public static final int compass_nnw = R.string.compass_nnw;
	public static final int noDaysLabel = R.string.no_days;
	public static final int everyDayLabel = R.string.every_day;
	public static final int daySeparator = R.string.day_separator;
	public static final int defaultLabel = R.string.default_label;
	public static final int labelFormat = R.string.label_format;
	/**
	 * Four names for alarm notification channels: alert, upcoming, snoozed and missed.
	 */
	public static final int channelAlertName = R.string.channel_alarm_alert;
	public static final int channelUpcomingName = R.string.channel_alarm_upcoming;
	public static final int channelSnoozedName = R.string.channel_alarm_snoozed;
	public static final int channelMissedName = R.string.channel_alarm_missed;
}
