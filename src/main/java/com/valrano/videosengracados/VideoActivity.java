/*
 * Plays the file at the path the caller passes, starting as soon as the activity is created.
 */
package com.valrano.videosengracados;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the downloaded file whose path comes in the "video" extra.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // The controller attaches to the VideoView so the user can pause and seek.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("video"));
        videoView.start();
    }
}
