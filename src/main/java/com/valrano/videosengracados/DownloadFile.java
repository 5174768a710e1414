/*
 * Looks for the target file under Utils.getEnvoirment first and plays it if it is there. Otherwise
 * the static onDownloadFileName works as a busy flag for the whole process. The row's size block
 * is swapped for the progress ring, and an AsyncTask streams the post's URL into a .part file on a
 * worker thread, publishing percentages. onPostExecute, on the main thread, then clears the flag
 * and shows either the play icon or the size block again with an error toast.
 */
package com.valrano.videosengracados;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a post's video into Utils.getEnvoirment, one at a time, showing the percent in the
 * row's DonutProgress. A video already on the device is played instead.
 */
public class DownloadFile {
    /**
     * The file being downloaded, or "" when none is.
     */
    public static String onDownloadFileName = "";

    public void iniciar(final Context context, final Posts post, String fileName, final DonutProgress donutProgress, final LinearLayout layoutVideoSize, final ImageView iconPlay) {
        final File file = new File(Utils.getEnvoirment(context), fileName);

        if (file.exists()) {
            Utils.preparePlayVideo(context, post, file.getPath());
            return;
        }

        // Any non-empty name blocks, not just this file's, so only one download runs at a time.
        if (!onDownloadFileName.equals("")) {
            Toast toast = Toast.makeText(context, "Vídeo está sendo baixado", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
            return;
        }

        // Set before the task starts, so a second tap on any row hits the check above at once.
        onDownloadFileName = fileName;
        layoutVideoSize.setVisibility(View.GONE);
        donutProgress.setProgress(0);
        donutProgress.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Written beside the final name, so a half-downloaded file never counts as on the device.
                File part = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(post.getArquivoUrl()).openConnection();
                    // This is -1 when the server sends no length; then no progress is published
                    // and the ring stays at 0 until the end.
                    int length = connection.getContentLength();
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            total += count;
                            if (length > 0) {
                                // Long arithmetic keeps total * 100 from overflowing int on large
                                // files; for example, 500000 of 2000000 bytes gives 25.
                                publishProgress((int) (total * 100 / length));
                            }
                        }
                    }
                    // Only a successful rename puts the video at its final name and counts as
                    // done.
                    return part.renameTo(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    part.delete();
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                donutProgress.setProgress(progress[0]);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // Cleared whether or not the download worked, so a failure never blocks later
                // downloads.
                onDownloadFileName = "";
                donutProgress.setVisibility(View.GONE);
                if (done) {
                    iconPlay.setVisibility(View.VISIBLE);
                } else {
                    layoutVideoSize.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Não foi possível baixar o vídeo", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
