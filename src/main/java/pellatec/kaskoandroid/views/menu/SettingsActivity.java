/*
 * Edits three options kept in the MYDRIVE_AUTOSTART preferences: auto-start on or off, upload on
 * Wi-Fi only, and a battery threshold in steps of ten. readSharedPrefs loads the stored values
 * into the widgets when the screen opens. The seek bar listener keeps batteryPercent and its label
 * in step. writeSharedPrefs saves all three only when OK is pressed, so leaving any other way
 * discards changes. The screen also shows the subscription id and a version label.
 */
package pellatec.kaskoandroid.views.menu;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bralatix.telematics.data.DataAgent;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import pellatec.kaskoandroid.R;
import pellatec.kaskoandroid.utils.Constants;

public class SettingsActivity extends ActionBarActivity {

    TextView txtSubId;

    SeekBar seekBattery;

    Switch checkboxWifiOnly;
    Switch checkboxAutoStart;

    TextView txtSeekBar;

    /**
     * Value written on OK. After the seek bar moves it is always a multiple of ten; a loaded value
     * is kept exactly as stored.
     */
    int batteryPercent;

    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Frutiger typefaces
        TypefaceCollection frutigerFace = new TypefaceCollection.Builder()
                .set(Typeface.NORMAL, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Roman.ttf"))
                .set(Typeface.BOLD, Typeface.createFromAsset(getAssets(), "fonts/Frutiger-Bold.ttf"))
                .create();
        TypefaceHelper.init(frutigerFace);
        TypefaceHelper.typeface(this);

        TextView btnSettingsOk = (TextView) findViewById(R.id.btnSettingsOk);
        txtSeekBar = (TextView) findViewById(R.id.txtSeekBar);
        txtSubId = (TextView) findViewById(R.id.txtSubId);
        seekBattery = (SeekBar)findViewById(R.id.seekBattery);
        checkboxWifiOnly = (Switch)findViewById(R.id.checkboxWifiOnly);
        checkboxAutoStart = (Switch)findViewById(R.id.checkboxAutoStart);

        TextView settingsTitle = (TextView) findViewById(R.id.settingsTitle);
        settingsTitle.setText(settingsTitle.getText());

        TextView versionText = (TextView) findViewById(R.id.txtVersion);
        versionText.setText(String.valueOf(getAppVersionCode()));

        mPrefs = getSharedPreferences("MYDRIVE_AUTOSTART", MODE_PRIVATE);

        // Runs after the widgets are found and before the listener is attached, so the setProgress
        // inside it fires no callback and batteryPercent keeps the stored value unrounded.
        readSharedPrefs();

        txtSubId.setText(DataAgent.getSubscriptionId());
        seekBattery.setKeyProgressIncrement(10);

        seekBattery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division rounds down to a step of ten; for example, progress 67 gives
                // 60.
                batteryPercent = (progress / 10) * 10 ;
                txtSeekBar.setText("Otomatik başlatmayı pil %" + String.valueOf(batteryPercent) + " oranının altındaysa iptal et.");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Sets the label once for the loaded value, since no progress callback has fired yet.
        txtSeekBar.setText("Otomatik başlatmayı pil %" + String.valueOf(batteryPercent) + " oranının altındaysa iptal et.");

        btnSettingsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeSharedPrefs();
                finish();
            }
        });
    }

    private void writeSharedPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("MYDRIVE_AUTOSTART_ENABLED", checkboxAutoStart.isChecked());
        editor.putBoolean(Constants.UPLOAD_WIFI_ONLY_STATE_KEY, checkboxWifiOnly.isChecked());
        Log.i("WRITEPREF", String.valueOf(checkboxWifiOnly.isChecked()));
        editor.putInt("MYDRIVE_AUTOSTART_BATTERY_THRESHOLD", batteryPercent);
        // commit writes synchronously, so the values are stored before finish runs.
        editor.commit();
    }

    private void readSharedPrefs() {
        // When nothing is stored, the defaults are a threshold of 60, auto-start off and
        // Wi-Fi-only off.
        batteryPercent = mPrefs.getInt("MYDRIVE_AUTOSTART_BATTERY_THRESHOLD", 60);
        seekBattery.setProgress(batteryPercent);
        checkboxAutoStart.setChecked(mPrefs.getBoolean("MYDRIVE_AUTOSTART_ENABLED", false));
        checkboxWifiOnly.setChecked(mPrefs.getBoolean(Constants.UPLOAD_WIFI_ONLY_STATE_KEY, false));
    }

    /**
     * Builds a label such as "(v12)PROD" from the package versionCode with a fixed environment
     * suffix. If the package lookup throws, the fixed fallback label is returned instead.
     */
    public String getAppVersionCode() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String env = "PROD";
            return "(" + "v" + String.valueOf(pInfo.versionCode) + ")" + env;
        } catch (Exception e) {
            e.printStackTrace();
            return "(v9)";
        }
    }

}
