package dev.raltelio.alarm;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import name.raltelio.common.spacetime.EventTypes;

import org.joda.time.base.BaseDateTime;

/**
 * Bit i of the mask stands for DAYS[i], so bit 0 is Monday, as getDescription reads it and as the
 * default weekday alarm (31, Monday to Friday) is stored. Example: Monday and Friday give 1 + 16
 * = 17.
 */
public final class AlarmDays
{
    /**
     * The integer values correspond to Calendar.MONDAY, etc., from Monday to Sunday.
     */
    public static final int[] DAYS = {
        Calendar.MONDAY,
        Calendar.TUESDAY,
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY
    };

    private int daysMask;

    public AlarmDays() {
        this(0);
    }

    public AlarmDays(int mask) {
        this.daysMask = mask;
    }

    public AlarmDays(AlarmDays other) {
        this(other.getMask());
    }

    private boolean isDayBitSet(int day) {
        // Shift binds tighter than &, so this tests bit number day of the mask.
        return (1 << day & daysMask) > 0;
    }

    /**
     * @return a set containing whatever days are set in the daysMask.
     * Each element is an integer corresponding to a Calendar.DAY.
     */
    public Set<Integer> getDays() {
        final Set<Integer> set = new HashSet<Integer>(DAYS.length);
        for (int i = 0; i < DAYS.length; i++) {
            if (isDayBitSet(i)) {
                set.add(DAYS[i]);
            }
        }
        return set;
    }

    int getMask() {
        return daysMask;
    }

    /**
     * Returns the number of days from the weekday of the given time
     * to the next available weekday described by the daysMask.
     *
     */
    int daysUntilNext(BaseDateTime localTime) {
        //
        // No days are set.
        //
        if (daysMask == 0) {
            // -1 marks an empty mask; otherwise 0 means today itself is set.
            return -1;
        }
        //
        // Translate the Calendar value to an array index
        //
        int today = localTime.toGregorianCalendar().get(Calendar.DAY_OF_WEEK);
        // If no DAYS entry matches, counting starts from Monday.
        int todayIndex = 0;
        for (int i = 0; i < DAYS.length; ++i) {
            if (DAYS[i] == today) {
                todayIndex = i;
                break;
            }
        }
        //
        // See if the alarm is set for today;
        // if not, loop through the rest of the week.
        //
        int daysAhead;
        for (daysAhead = 0; daysAhead < DAYS.length; ++daysAhead) {
            // Modulo wraps past Sunday. Example: today Wednesday (index 2) with only Monday set
            // gives 5. Returns 7 only when none of the low seven bits is set.
            if (isDayBitSet((todayIndex + daysAhead) % DAYS.length)) {
                break;
            }
        }
        return daysAhead;
    }

    public boolean isEmpty() {
        return (daysMask == 0);
    }

    public boolean isNotEmpty() {
        return (daysMask != 0);
    }

    /**
     * @param day must be a Calendar.DAY value
     */
    public void setDay(int day, boolean state) {
        int i;
        //
        // Translate the Calendar value to an array index
        //
        for (i = 0; i < DAYS.length; ++i) {
            if (DAYS[i] == day) {
                break;
            }
        }
        // A value outside Calendar.SUNDAY..SATURDAY leaves the mask unchanged.
        if (i >= DAYS.length) {
            return;
        }
        if (state) {
            daysMask |= (1 << i);
        }
        else {
            daysMask &= ~ (1 << i);
        }
    }

    /**
     * @return a user-friendly description of the days, joined by the separator text.
     */
    public String getDescription(Context context, boolean emptyShowsAll) {
        if (daysMask == 0) {
            return emptyShowsAll ? context.getText(EventTypes.noDaysLabel).toString() : "";
        }
        // 127 is all seven low bits set.
        if (daysMask == 127) {
            return context.getText(EventTypes.everyDayLabel).toString();
        }
        // Counts set bits to pick full names for a single day and short names for several, and to
        // know when to stop adding separators.
        int n = 0;
        for (int i = daysMask; i > 0; i >>= 1) {
            if ((i & 1) == 1) {
                ++n;
            }
        }

        DateFormatSymbols dfs = new DateFormatSymbols();
        final String[] daysOfWeek = n > 1 ? dfs.getShortWeekdays(): dfs.getWeekdays();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; ++i) {
            if ((daysMask & 1 << i) != 0) {
                sb.append(daysOfWeek[(i + 1) % 7 + 1]);
                --n;
                if (n > 0) {
                    // separator before the next day
                    sb.append(context.getText(EventTypes.daySeparator));
                }
            }
        }
        return sb.toString();
    }
}
