// Stand-in for the outside TTS audio-book viewer (not served): an empty screen that lets the menu start it.
package viewer;

import android.app.Activity;

public class ViewerActivity extends Activity {
}
