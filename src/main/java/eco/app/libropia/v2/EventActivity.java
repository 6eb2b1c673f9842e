/*
 * Event screen that starts BeaconService when Bluetooth is on and reacts to broadcasts about
 * adapter state and beacon detection. A single detection updates the pulsing status text and
 * reveals the button that opens VideoActivity. A "DETECT_BEACON_TWO" broadcast stops the service.
 * The receiver is registered in onResume and unregistered in onPause, so broadcasts only arrive
 * while the screen is in the foreground. The service is also stopped in onDestroy. The layout
 * draws edge to edge under a white, light status bar, with the root padded by the system-bar
 * insets.
 */
package eco.app.libropia.v2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eco.app.libropia.v2.common.variable.GlobalVariable;
import eco.app.libropia.v2.service.BeaconService;

public class EventActivity extends Activity {
    private Button eventBtn;
    private TextView statusText;
    private TextSwitcher statusSwitcher;
    private Animation fadeInAnimation, fadeOutAnimation;
    /**
     * Built once in onCreate and reused on every onResume registration; it holds the three actions
     * the receiver compares against.
     */
    IntentFilter filter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal equals BluetoothAdapter.ACTION_STATE_CHANGED, so this matches the action
            // added to the filter; the adapter state is then re-read inside blueToothCheck rather
            // than taken from the extra.
            if(intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.ERROR);
                blueToothCheck();
            }

            // Revealing eventBtn here is the only way the button becomes usable, since the video
            // screen opens from its click handler.
            if(intent.getAction().equals(GlobalVariable.DETECT_BEACON)) {
                statusText.setText("비콘을 찾았습니다.\n비콘시스템에 대한 간략한 동영상 시청 후 이벤트 응모가 가능합니다.\n버튼을 터치해 주세요.");
                eventBtn.setVisibility(View.VISIBLE);
            }

            if(intent.getAction().equals("DETECT_BEACON_TWO")) {
                statusText.setText("비콘을 두 개 찾았습니다.");
                // Stopping the service after two beacons ends scanning while the screen stays
                // open.
                Intent startServiceIntent = new Intent(EventActivity.this, BeaconService.class);
                EventActivity.this.stopService(startServiceIntent);
            }
        }
    };

    /**
     * With no Bluetooth adapter, nothing happens: no service is started and the status text is
     * left unchanged. When on or turning on, startService is called again on each check, which
     * re-delivers a start to a running service rather than creating a second one.
     */
    private void blueToothCheck() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            switch(BluetoothAdapter.getDefaultAdapter().getState()) {
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                Intent startServiceIntent = new Intent(EventActivity.this, BeaconService.class);
                EventActivity.this.startService(startServiceIntent);
                statusText.setText("비콘을 찾아보세요.");
                break;

            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                statusText.setText("블루투스를 켜 주시기 바랍니다.");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);

        // LAYOUT_FULLSCREEN lets content draw behind the status bar, and LIGHT_STATUS_BAR makes
        // its icons dark to suit the white bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.WHITE);

        // Because the layout extends under the system bars, the root is padded by their insets to
        // keep content visible; the insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_layout), (view, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            view.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, statusBarInsets.bottom);
            return insets;
        });

        eventBtn = (Button)findViewById(R.id.event);
        eventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, VideoActivity.class);
                EventActivity.this.startActivity(intent);
            }
        });

        filter = new IntentFilter();
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(GlobalVariable.DETECT_BEACON);
        filter.addAction("DETECT_BEACON_TWO");

        fadeOutAnimation = new AlphaAnimation(1f, 0.1f);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation = new AlphaAnimation(0.1f, 1f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());

        // The set repeats endlessly with a 2000 ms cycle; the listener restarts it from
        // onAnimationEnd should it ever stop.
        AnimationSet aSet = new AnimationSet(true);
        aSet.addAnimation(fadeOutAnimation);
        aSet.addAnimation(fadeInAnimation);
        aSet.setRepeatMode(Animation.RESTART);
        aSet.setRepeatCount(Animation.INFINITE);
        aSet.setDuration(2000);
        aSet.setFillAfter(true);
        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            // Animation is finished
            @Override
            public void onAnimationEnd(Animation animation) {
                statusText.startAnimation(aSet);
            }
        });

        // statusText must be assigned before blueToothCheck runs, since that method writes to it.
        statusText = (TextView)findViewById(R.id.eventStatus);
        statusText.startAnimation(aSet);
        blueToothCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any scanning that blueToothCheck or a broadcast started, once the screen is
        // destroyed.
        Intent startServiceIntent = new Intent(EventActivity.this, BeaconService.class);
        EventActivity.this.stopService(startServiceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED is available from API 33, and limits delivery to system broadcasts
        // and this app's own; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
