/*
 * Drives compass views from the accelerometer and magnetic-field sensors while the screen is
 * visible. The listener is registered in viewWillAppear and unregistered in viewDidDisappear.
 * Compass views are collected as the catalog creates views whose "type" property is "compass", and
 * the list is cleared before a catalog reload so it tracks the current views. An orientation is
 * computed only once both sensors have reported. Labels then show the heading as text, and other
 * compass views rotate toward it.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SensorViewBaseController extends StoreViewBaseController implements SensorEventListener {
    protected SensorManager mSensorManager;
    protected Sensor mAccelerometer;
    protected Sensor mMagneticField;
    /**
     * Latest readings from each sensor, each null until its first event arrives.
     */
    protected float[] mGravity;
    protected float[] mGeoMagnetic;
    /**
     * Start angle for the next rotation animation. It holds the negated azimuth, matching the end
     * angle used in rotateCompassView.
     */
    protected float mLastAzimuth;
    protected ArrayList<PapyrusObjectView> mCompassViews;

    public SensorViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("Default");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return null;
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "sensorview_controller_tablet" : "sensorview_controller_phone";
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        mSensorManager = (SensorManager) BaseKit.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no such sensor.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mCompassViews = new ArrayList<PapyrusObjectView>();

        mGravity = null;
        mGeoMagnetic = null;
        mLastAzimuth = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied because the framework may reuse the event's array for later
            // events.
            mGravity = event.values.clone();
            if (mGeoMagnetic != null) {
                updateCompassViews();
            }
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeoMagnetic = event.values.clone();
            if (mGravity != null) {
                updateCompassViews();
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void reloadCatalogView() {
        // Views are rebuilt on reload and re-added by storeViewCreateViewForObject, so stale
        // entries are dropped first.
        mCompassViews.clear();
        super.reloadCatalogView();
    }

    protected void rotateCompassView(PapyrusObjectView view, float azimuth) {
        // Rotates about the view's centre from the previous angle to -azimuth. Turning opposite to
        // the heading keeps the drawn north pointing north. setFillAfter keeps the final angle
        // once the 250 ms animation ends.
        Animation an = new RotateAnimation(mLastAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(250);
        an.setFillAfter(true);
        view.startAnimation(an);
    }

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView catalogView, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = storeView.createViewForStockObject(object, catalogView, objectHelper);

        if (view != null) {
            // Only views whose type property is "compass" are tracked for updates; all views are
            // still returned.
            if (view.valueForProperty("type").equals("compass")) {
                mCompassViews.add(view);
            }
            return view;
        }
        return null;
    }

    protected void updateCompassViews() {
        // R takes the 4x4 form that getRotationMatrix accepts. The inclination matrix is not
        // requested.
        float[] R = new float[16];
        SensorManager.getRotationMatrix(R, null, mGravity, mGeoMagnetic);

        float[] I = new float[3];
        // getOrientation fills azimuth, pitch and roll in radians, with the azimuth in I[0]
        // ranging from -π to π.
        SensorManager.getOrientation(R, I);

        // 地磁気センサーの値（ラジアン）を角度に変換し、さらに北を0度、東を90度にする
        float azimuth = (BKGeometry.radiansToDegrees(I[0]) + 360) % 360;

        // コンパスラベルを更新し、コンパス画像を回転
        for (PapyrusObjectView compassView : mCompassViews) {
            // For example, I[0] = -π/2 gives -90°, and (-90 + 360) % 360 = 270, so a label with
            // the default "%.1f" format shows "270.0".
            if (compassView instanceof PapyrusLabel) {
                PapyrusLabel compassLabel = (PapyrusLabel) compassView;
                compassLabel.setText(String.format(compassLabel.valueForProperty("format", "%.1f"), azimuth));
            }
            else {
                rotateCompassView(compassView, azimuth);
            }
        }
        // Stored negated so the next animation starts where this one ended.
        mLastAzimuth = -azimuth;
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        mSensorManager.unregisterListener(this);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Both sensors report at the UI rate. Events flow to onSensorChanged until
        // viewDidDisappear unregisters the listener.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
    }
}
