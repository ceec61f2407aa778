/*
 * Holds a static flag for video calling, set by init from the "video_calling" preference (true
 * when unset), and a check that the device has any camera.
 */
package video;

import android.content.SharedPreferences;
import android.hardware.Camera;

public final class VideoSupport {
    public static boolean enabled;

    private VideoSupport() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static void init(SharedPreferences prefs) {
        enabled = prefs.getBoolean("video_calling", true);
    }
}
