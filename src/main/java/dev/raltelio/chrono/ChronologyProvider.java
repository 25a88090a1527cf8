package dev.raltelio.chrono;

import org.joda.time.chrono.ISOChronology;
import org.joda.time.k.g;

public final class ChronologyProvider extends org.joda.time.k.a implements g
{
    /**
     * The private constructor makes this shared instance the only one.
     */
    public static final ChronologyProvider INSTANCE = new ChronologyProvider();

    private ChronologyProvider()
    {
    }

    @Override
    public Class<?> c()
    {
        // Only SavedPlace objects get the time-zone lookup in a(Object, chronology).
        return SavedPlace.class;
    }

    /**
     * If the chronology is null, returns the ISO chronology in the time zone of a
     * SavedPlace, or the superclass result for other objects.
     *
     * @param object    the object to convert
     * @param chrono    the chronology to use, null to derive one from the object
     * @return the chronology
     */
    @Override
    public org.joda.time.a a(Object object, org.joda.time.a chrono) {
        // A chronology passed in is returned unchanged, even for a SavedPlace; the object is only
        // consulted when it is null.
        if (chrono == null) {
            if (object instanceof SavedPlace)
                chrono = ISOChronology.Z(((SavedPlace)object).getTimeZone());
            else
                chrono = super.a(object, null);
        }
        return chrono;
    }
}
