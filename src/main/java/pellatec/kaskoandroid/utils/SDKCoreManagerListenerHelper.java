/*
 * Binds the observer fan-out in SDKListenerHelper to the telematics core manager taken from the
 * application.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;

import com.bralatix.sdk.IManager;

public class SDKCoreManagerListenerHelper extends SDKListenerHelper {
    public SDKCoreManagerListenerHelper(Context context) {
        super(context);
    }

    @Override
    public IManager getIManager(Context context) {
        return getApp().getTelematicsCore().getCoreManager();
    }
}
