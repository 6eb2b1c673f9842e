/*
 * Plays the bundled raw video "beacon" once. When playback completes, it shows a short toast,
 * finishes this screen and opens EntryActivity.
 */
package eco.app.libropia.v2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        videoView = (VideoView) findViewById(R.id.eventVideo);
        // An android.resource URI made of the package name and raw/beacon resolves to the app's
        // res/raw/beacon file.
        String videoPath =  "android.resource://" + getPackageName() + "/raw/beacon";
        videoView.setVideoPath(videoPath);


        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches unconsumed, so VideoView's own touch handling
                // still runs.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Toast.makeText(VideoActivity.this,"재생 완료",Toast.LENGTH_SHORT).show();
                // finish() runs before startActivity(), yet the intent still launches. This screen
                // leaves the back stack, so pressing back in EntryActivity does not return here.
                finish();

                Intent intent = new Intent(VideoActivity.this, EntryActivity.class);
                startActivity(intent);
            }
        });

        videoView.start();

    }

}
