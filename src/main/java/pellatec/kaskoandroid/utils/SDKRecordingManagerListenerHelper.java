/*
 * Binds the observer fan-out in SDKListenerHelper to the telematics recording manager taken from
 * the application.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;

import com.bralatix.sdk.IManager;

public class SDKRecordingManagerListenerHelper extends SDKListenerHelper {
    public SDKRecordingManagerListenerHelper(Context context) {
        super(context);
    }

    @Override
    public IManager getIManager(Context context) {
        return getApp().getTelematicsCore().getRecordingManager();
    }
}
