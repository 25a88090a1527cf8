package dev.raltelio.chrono;

import org.joda.time.chrono.ISOChronology;
import org.joda.time.Chronology;
import org.joda.time.convert.AbstractConverter;
import org.joda.time.convert.InstantConverter;

public final class ChronologyProvider extends AbstractConverter implements InstantConverter
{
    /**
     * The private constructor makes this shared instance the only one.
     */
    public static final ChronologyProvider INSTANCE = new ChronologyProvider();

    private ChronologyProvider()
    {
    }

    @Override
    public Class<?> getSupportedType()
    {
        // Only SavedPlace objects get the time-zone lookup in getChronology(Object, Chronology).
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
    public Chronology getChronology(Object object, Chronology chrono) {
        // A chronology passed in is returned unchanged, even for a SavedPlace; the object is only
        // consulted when it is null.
        if (chrono == null) {
            if (object instanceof SavedPlace)
                chrono = ISOChronology.getInstance(((SavedPlace)object).getTimeZone());
            else
                chrono = super.getChronology(object, (Chronology) null);
        }
        return chrono;
    }
}
