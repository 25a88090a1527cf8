package name.raltelio.common;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Provide differing information based on SDK version.
 *
 */

abstract public class VersionedBuild {
    
    public String manufacturer;
    
    /**
     * Factory for class compatible with API versions.
     *
     * @return VersionedBuild instance to represent Build class settings
     */
    public static VersionedBuild getInstance() {
        // Build.MANUFACTURER is read only by DonutBuild, which is created on API 4 or later; older
        // platforms get the fixed "htc".
        return (BaseApplication.sdkVersion >= 4) ?
            new DonutBuild() : new CupcakeBuild();
    }
    
    private static class CupcakeBuild extends VersionedBuild {
        private CupcakeBuild() {
            manufacturer = "htc";
        }
    }
    
    @TargetApi(4)
    private static class DonutBuild extends CupcakeBuild {
        private DonutBuild() {
            super();
            // Overwrites the value set by CupcakeBuild's constructor.
            manufacturer = Build.MANUFACTURER;
        }
    }
}
