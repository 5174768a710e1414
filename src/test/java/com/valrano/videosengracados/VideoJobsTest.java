/*
 * Exercises a post's first row against the test server. Tapping the video downloads it through
 * DownloadFile, and a second tap plays it in VideoActivity. Sharing to WhatsApp sends the saved
 * file and raises the server's share count, while sharing before the download only shows a toast.
 * The row's views are found by id inside the bound view holder.
 */
package com.valrano.videosengracados;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest extends ServerTest {
    private MainActivity activity;
    private Posts post;
    private View row;
    private File file;

    @Before
    public void showFirstRow() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecentesFragment recentes = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecentesFragment) {
                recentes = (RecentesFragment) fragment;
            }
        }
        // rootView and postsList are read directly; row 0 exists only after the first page has
        // been bound.
        RecyclerView list = recentes.rootView.findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        post = recentes.postsList.get(0);
        row = list.findViewHolderForAdapterPosition(0).itemView;
        // Uses the same directory and name that DownloadFile writes to, derived from the post's
        // file URL.
        file = new File(Utils.getEnvoirment(activity), Utils.onlyFileName(post.getArquivoUrl()));
    }

    private void download() throws Exception {
        row.findViewById(R.id.imageViewVideo).performClick();
        // DownloadFile shows the play icon after a successful rename, so this waits for a complete
        // file.
        waitFor(() -> row.findViewById(R.id.icon_play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadsTheVideoThenPlaysIt() throws Exception {
        row.findViewById(R.id.imageViewVideo).performClick();
        // The flag is set before the background task starts, so it is visible right after the
        // click.
        assertEquals(file.getName(), DownloadFile.onDownloadFileName);
        assertEquals(View.VISIBLE, row.findViewById(R.id.circle_progress).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_video_size).getVisibility());
        row.findViewById(R.id.icon_share).performClick();
        // A tap during the download gets the same busy toast that DownloadFile shows.
        assertEquals("Vídeo está sendo baixado", ShadowToast.getTextOfLatestToast());

        waitFor(() -> row.findViewById(R.id.icon_play).getVisibility() == View.VISIBLE);
        assertEquals("", DownloadFile.onDownloadFileName);
        // The saved file must match the served one under stubs/files byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files", file.getName()).toPath()), Files.readAllBytes(file.toPath()));

        // The file now exists, so this tap plays the video instead of downloading it.
        row.findViewById(R.id.imageViewVideo).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(post.getId(), play.getIntExtra("id", 0));
        assertEquals(file.getPath(), play.getStringExtra("video"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(file.getPath(), shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void sharesTheDownloadedVideoToWhatsAppAndCountsIt() throws Exception {
        download();
        // Read before sharing so the wait below can look for exactly one more.
        int shares = server.compartilhamentos(post.getId());

        row.findViewById(R.id.icon_whatsapp).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(post.getDescricao(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // BooleanSupplier cannot throw checked exceptions, so a server error is rethrown as an
        // assertion failure.
        waitFor(() -> {
            try {
                return server.compartilhamentos(post.getId()) == shares + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void shareBeforeDownloadAsksToLoadTheVideo() {
        row.findViewById(R.id.icon_share).performClick();

        assertEquals("Para compartilhar você precisa carregar esse vídeo", ShadowToast.getTextOfLatestToast());
        // No share activity is started before the file is on the device.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
