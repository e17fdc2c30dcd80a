/*
 * Downloads one URL into a save directory on AsyncTask's background thread, showing progress in
 * notification 1, then swaps it for a completion notification 2 that opens the saved file. The
 * constructor shows a toast, so it has to run on a thread with a Looper. doInBackground returns
 * null on success and an error string on failure, and onPostExecute branches on that value. The
 * toSave field carries the target path from the background step to onPostExecute, which uses it
 * for the media scan, the message text and the open intent. On API 26 and above, both steps
 * register the notification channel before building a notification.
 */
package ru.cylelin.vkstories;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * Full path of the target file. It stays null until doInBackground has built the file name, so
     * it is null if the request fails before that point.
     */
    private String toSave;

    /**
     * Class for downloading files from the Internet.
     * @param context Activity context.
     */
    public DownloadTask(Context context) {
        this.context = context;
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
    }

    /**
     * Do the download process.
     * @param sUrl Media item's URL.
     * @return Error message, or null on success or cancellation.
     */
    @Override
    protected String doInBackground(String... sUrl) {
        // Show download progress in notification bar.
        NotificationCompat.Builder mBuilder;
        // A channel must exist before notifying on API 26+; creating one with an existing ID does
        // not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(MainActivity.Channel.ID.toString(), MainActivity.Channel.NAME.toString(), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(MainActivity.Channel.DESC.toString());
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, MainActivity.Channel.ID.toString());
        }else{
            mBuilder = new NotificationCompat.Builder(context);
        }
        mBuilder.setContentTitle(context.getString(R.string.notify_title));
        mBuilder.setContentText("0%");
        mBuilder.setSmallIcon(R.drawable.download);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Progress is re-posted under the same ID on every chunk, and this keeps those updates
        // from alerting again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setProgress(100, 0, false);
        mBuilder.setOngoing(true);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // ID 1 belongs to the progress notification, which onPostExecute cancels before posting
        // its result under ID 2.
        notificationManager.notify(1, mBuilder.build());
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Check that the connection is fine.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 aborts before the file is created. onPostExecute shows
                // only a generic error, not this message.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // Data for progress visualization.
            int fileLength = connection.getContentLength();
            // Download file.
            input = connection.getInputStream();
            // Create file names and paths.
            String[] urlSplit = sUrl[0].split("/");
            // The saved "savedir" value is joined directly to the file name below, so it has to
            // end with a path separator, as the default does.
            String saveLoc = PreferenceManager.getDefaultSharedPreferences(context).getString("savedir", Environment.getExternalStorageDirectory().getPath() + "/StoriesDownloader/");
            File saveDir = new File(saveLoc);
            if(!saveDir.exists()){
                // The return value of mkdirs is not checked. If the directory still can't be
                // created, FileOutputStream throws and the catch turns that into an error result.
                saveDir.mkdirs();
            }
            // The file name is the last URL segment with any query removed, for example
            // ".../x/clip.mp4?a=1" gives "clip.mp4". An existing file with that name is
            // overwritten.
            toSave = saveLoc + urlSplit[urlSplit.length-1].split("\\?")[0];
            output = new FileOutputStream(toSave);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Check if download is cancelled.
                if (isCancelled()) {
                    input.close();
                    // A cancelled AsyncTask is routed to onCancelled rather than onPostExecute, so
                    // no completion notification follows this return.
                    return null;
                }
                total += count;
                // Use progress if file size is known.
                if (fileLength > 0) {
                    // total is a long, so the multiplication cannot overflow; for example, 2048 of
                    // 8192 bytes gives 25. When the content length is unknown (-1), this branch is
                    // skipped and the bar stays at 0.
                    int progress = (int) (total * 100 / fileLength);
                    publishProgress(progress);
                    mBuilder.setContentText(Integer.toString(progress) + "%");
                    mBuilder.setProgress(100, progress, false);
                    notificationManager.notify(1, mBuilder.build());
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Every failure, including a bad URL or a file error, becomes a non-null result, which
            // selects the error branch in onPostExecute.
            return e.toString();
        } finally {
            // Both streams are closed even after an early return; a failing close is ignored so
            // that disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Send a Toast and a Notification to notify about the download completion.
     * @param result Download status.
     */
    @Override
    protected void onPostExecute(String result) {
        // Removes the ongoing progress notification, which the user cannot swipe away.
        NotificationManagerCompat.from(context).cancel(1);
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(MainActivity.Channel.ID.toString(), MainActivity.Channel.NAME.toString(), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(MainActivity.Channel.DESC.toString());
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context, MainActivity.Channel.ID.toString());
        }else{
            mBuilder = new NotificationCompat.Builder(context);
        }
        if (result != null){
            mBuilder.setContentTitle(context.getString(R.string.notify_error_title));
            mBuilder.setContentText(context.getString(R.string.api_err));
            mBuilder.setSmallIcon(R.drawable.cross);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.api_err)));
            Toast.makeText(context,context.getString(R.string.api_err), Toast.LENGTH_LONG).show();
        }else{
            // The scan lets other apps index the new file; its callback only logs the path and
            // URI.
            MediaScannerConnection.scanFile(context, new String[] { toSave }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("KAL", "Scanned " + path + ":");
                            Log.i("KAL", "-> uri=" + uri);
                        }
                    });
            mBuilder.setContentTitle(context.getString(R.string.notify_finish_title));
            mBuilder.setContentText(context.getString(R.string.notify_success) + " " + toSave);
            mBuilder.setSmallIcon(R.drawable.tick);
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notify_success) + " " + toSave));
            Toast.makeText(context, context.getString(R.string.notify_success) + " " + toSave, Toast.LENGTH_LONG).show();
        }
        mBuilder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // Set URI for downloaded file (no file exists if the download failed before it was created).
        if (toSave != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String type;
            File file = new File(toSave);
            // type is null when fileExt finds no extension or the extension is not known to
            // MimeTypeMap.
            type = mime.getMimeTypeFromExtension(fileExt(toSave));
            // getUriForFile throws unless a provider with this authority is configured and its
            // paths cover the file.
            Uri fileProvider = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            newIntent.setDataAndType(fileProvider, type);
            // The read grant lets the viewer app open the content URI; NEW_TASK is needed because
            // the intent can start from a non-activity context.
            newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mBuilder.setAutoCancel(true);
        // A fixed ID means each new completion notification replaces the previous one.
        NotificationManagerCompat.from(context).notify(2, mBuilder.build());
    }

    /**
     * Get file extension from the URL.
     * @return File extension without the dot, or null if there is none.
     */
    private String fileExt(String url) {
        // Removes the query, takes the text after the last dot, cuts it at the first "%" or "/",
        // and lowercases it. For example, "/d/clip.MP4?x" gives "mp4", and "/d.x/file" gives "x".
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }
}
