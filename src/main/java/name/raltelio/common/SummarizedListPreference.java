package name.raltelio.common;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SummarizedListPreference extends ListPreference {

    public SummarizedListPreference(Context context) {
        super(context);
    }
    
    public SummarizedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummaryByValue(value);
    }
    
    /**
     * Look up the entry whose corresponding value is equal
     * to the specified value, then use that entry as the summary
     * for this preference, or no summary if none matches.
     * 
     * @param value The value of list whose summary to use as this
     *        preference's current summary
     */
    public void setSummaryByValue( String value ) {
        CharSequence[] values = getEntryValues();
        int i = values.length - 1;
        // Searches from the end, so with duplicate values the last match wins. A null value never
        // matches, so the summary is cleared.
        for( ; i >= 0; --i ) {
            if( values[i].equals( value ) ) break;
        }
        
        if( i == -1 ) {
            setSummary( null );
        } else {
            CharSequence[] summaries = getEntries();
            // Entries are indexed in parallel with entry values and must be at least as long.
            setSummary( summaries[i] );
        }
    }
}
