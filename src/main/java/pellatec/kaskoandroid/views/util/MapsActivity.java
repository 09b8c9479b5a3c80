/*
 * Draws a recorded trip on a map: a red route line, start and end pins, and one marker per
 * recorded driving event. It then fits the camera either to the whole route or to a single event
 * point. onCreate reads the trip summary and an optional zoom point from the intent and keeps the
 * route options and their points in fields. setUpMapIfNeeded then obtains the map once, and
 * setUpMap adds the overlays from those fields. onResume repeats the attempt, and the null check
 * on mMap keeps the overlays from being added twice. The app's signing-certificate hash is also
 * written to the log.
 */
package pellatec.kaskoandroid.views.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.core.Base64;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.C;
import pellatec.kaskoandroid.views.model.MyDriveTripSummary;

import java.security.MessageDigest;
import java.util.List;

public class MapsActivity extends FragmentActivity {

    public static final String TRIP_SUMMARY_EXTRA_NAME = "tripSummaryObj";
    /**
     * The zoom point arrives as "lat_lng", so "41.01_28.97" becomes LatLng(41.01, 28.97).
     */
    public static final String EVENT_ZOOM_POINT_EXTRA_NAME = "eventMessage";
    private MyDriveTripSummary myDriveTripSummary;

    private GoogleMap mMap;
    private PolylineOptions routePolylineOptions;
    private List<LatLng> points;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The summary is required, because its polyline is read straight away.
        myDriveTripSummary = (MyDriveTripSummary) getIntent().getExtras().getParcelable(TRIP_SUMMARY_EXTRA_NAME);
        String zoomPoint = getIntent().getExtras().getString(EVENT_ZOOM_POINT_EXTRA_NAME);

        routePolylineOptions = myDriveTripSummary.getPolyLineOptions();
        // These points come from the same options object that is later drawn, so the start and end
        // pins sit on the ends of the drawn line.
        points = routePolylineOptions.getPoints();


        final TextView mapHeaderTxt = (TextView) findViewById(R.id.mapHeaderTxt);
        mapHeaderTxt.setTypeface(C.TYPEFACE.FrutigerRoman(mapHeaderTxt.getContext()));

        // This must come after the fields are set, because setUpMap reads routePolylineOptions,
        // points and myDriveTripSummary.
        setUpMapIfNeeded();

        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        // With a zoom point, only that location goes into the bounds and the route is ignored for
        // camera fitting.
        if (zoomPoint != null) {
            String[] coord = zoomPoint.split("_");
            // Both parts must parse as doubles; otherwise Double.valueOf throws
            // NumberFormatException.
            bounds.include(new LatLng(Double.valueOf(coord[0]), Double.valueOf(coord[1])));
        } else {
            for (LatLng pos : points) {
                bounds.include(pos);
            }
        }

        // Bounds are applied on the first camera change, once the map view has a size that
        // newLatLngBounds can use. build() throws when nothing was included, so an empty route
        // needs a zoom point. With no map yet there is no camera to fit.
        if (mMap != null) {
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                // The 10 passed to newLatLngBounds is the padding in pixels kept between the
                // bounds and the map edges.
                public void onCameraChange(CameraPosition arg0) {
                    // Move camera.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 10));
                    // Remove listener to prevent position reset on camera move.
                    mMap.setOnCameraChangeListener(null);
                }
            });
        }


        final ImageView backButton = (ImageView) findViewById(R.id.backButtonMap);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // The key hash is only logged and does not affect the map.
        getShaKey();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the map could not be obtained in onCreate, this retries each time the activity comes
        // back to the foreground.
        setUpMapIfNeeded();
    }

    /**
     * Looks up the SupportMapFragment with id map. getMap can return null, and then nothing is
     * drawn until a later call succeeds.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Requires a non-null mMap. The route, pins and event markers are all added in one pass.
     */
    private void setUpMap() {
        if (routePolylineOptions != null) {
            // width and color change the options object itself before it is added: 10 pixels wide,
            // in red.
            mMap.addPolyline(routePolylineOptions
                    .width(10)
                    .color(Color.RED));
        } else {
            Log.i("MAPS", "NULL POLYLINEOPTIONS");
        }

        // The first point gets the start pin and the last point gets the end pin, so a one-point
        // route puts both pins on the same spot.
        if (points != null && points.size() > 0) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(points.get(0));
            markerOptions.title(getString(R.string.mapStartIconText));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_pin));
            markerOptions.visible(true);
            mMap.addMarker(markerOptions);


            markerOptions = new MarkerOptions();
            markerOptions.position(points.get(points.size() - 1));
            markerOptions.title(getString(R.string.mapEndIconText));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_pin));
            markerOptions.visible(true);
            mMap.addMarker(markerOptions);
        }

        //To place alert marker
        for (int i = 0; i < myDriveTripSummary.getEventMessageCount(); i++) {
            // Each event's marker is placed at its own latitude and longitude and titled with the
            // string resource of its type.
            Trip.Message message = myDriveTripSummary.getEventMessageAtIndex(i);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(message.getLatitude(), message.getLongitude()));
            markerOptions.title(getString(message.getType().displayStringResourceId()));

            // -1 marks "no special icon", so types other than the three below keep the default
            // marker image.
            int markerIconResource = -1;
            switch (message.getType()) {
                case SPEED130KPH:
                    markerIconResource = R.drawable.icon_event_speed;
                    break;

                case ACCELERATION:
                    markerIconResource = R.drawable.icon_event_accelaration;
                    break;

                case BRAKING:
                    markerIconResource = R.drawable.icon_event_breaking;
                    break;
            }

            if (markerIconResource != -1) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(markerIconResource));
            }

            mMap.addMarker(markerOptions);
        }
    }

    /**
     * For each signing signature of this package, computes a "SHA" MessageDigest, Base64-encodes
     * it and logs it under the MapsActivity tag. Any exception is printed and swallowed, so
     * onCreate carries on.
     */
    private void getShaKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    this.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = Base64.encodeToString(md.digest(), 0);
                Log.v("MapsActivity", "KeyHash:" + something);
            }

        } catch (Exception e) {e.printStackTrace();}
    }
}
