/*
 * Binds the observer fan-out in SDKListenerHelper to the telematics trip manager taken from the
 * application.
 */
package pellatec.kaskoandroid.utils;

import android.content.Context;

import com.bralatix.sdk.IManager;

public class SDKTripManagerListenerHelper extends SDKListenerHelper {
    public SDKTripManagerListenerHelper(Context context) {
        super(context);
    }

    @Override
    public IManager getIManager(Context context) {
        return getApp().getTelematicsCore().getTripManager();
    }
}
