package name.raltelio.common;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    
    /**
     * Looked up once, when the class loads; it is null where Editor has no apply().
     */
    private static final Method sApplyMethod = findApplyMethod();
    
    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod( "apply" );
        } catch( NoSuchMethodException unused ) {
            return null;
        }
    }
    
    /**
     * Uses reflection to invoke an <code>Editor.apply()</code> method,
     * falling back to <code>Editor.commit()</code> where it is not available.
     * 
     * @param editor The <code>Editor</code> of the appropriate <code>SharedPreferences</code>.
     */
    public static void apply(SharedPreferences.Editor editor) {
        if( sApplyMethod != null ) {
            try {
                sApplyMethod.invoke( editor );
                return;
            } catch( InvocationTargetException unused ) {
            } catch( IllegalAccessException unused ) {
            }
        }
        // Reached when apply() is absent or its reflective call threw; the result of commit is
        // ignored.
        editor.commit();
    }
}
