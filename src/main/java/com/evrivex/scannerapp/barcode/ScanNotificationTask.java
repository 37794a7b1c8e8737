/*
 * Shows a notification for a finished scan and plays the default notification sound. The caller
 * runs the task with a bitmap; doInBackground only hands it on, and onPostExecute, on the main
 * thread, builds an intent that opens filePath, wraps it in a PendingIntent, posts the
 * notification with the bitmap as large icon and then plays the sound. The four-argument
 * constructor can switch the intent to a FileProvider uri, while the three-argument one keeps the
 * MediaStore path.
 */
package com.evrivex.scannerapp.barcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.evrivex.scannerapp.pro.R;

import java.io.File;
import java.io.IOException;

public class ScanNotificationTask extends AsyncTask<Bitmap,Void,Bitmap> {

    Context context;
    String text,filePath;
    /**
     * Set only by the four-argument constructor; false makes onPostExecute open the file through a
     * MediaStore uri.
     */
    boolean useFileProvider=false;

    public ScanNotificationTask(Context context, String text, String filePath) {
        this.text = text;
        this.context = context;
        this.filePath = filePath;
    }

    public static Uri getImageUri(Context context, File imageFile) {

        String filePath = imageFile.getAbsolutePath();
        // Looks up the MediaStore image row whose DATA column equals the file's absolute path; a
        // match yields EXTERNAL_CONTENT_URI with the row id appended, e.g. id 42 gives ".../42".
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no row, an existing file is registered by inserting a row holding only its path
            // and that row's uri is returned; a missing file returns null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {
        // Only the first bitmap is used, and at least one must be passed to execute.
        return bitmaps[0];
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);


        try{
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            if(useFileProvider){
                    // The authority is the app's package name plus ".provider", which must match a
                    // declared FileProvider; the read grant lets the viewing app open the file.
                    Uri photoURI = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            new File(filePath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(photoURI, "application/vnd.ms-excel");
                }else{
                    File file = new File(filePath);
                    // This replaces the earlier intent, so the uri from getImageUri, which may be
                    // null, becomes the data with no type set.
                    intent = new Intent(Intent.ACTION_VIEW, getImageUri(context, file));
                }

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent,
                    Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);


            // From Android 8 a notification needs a channel, so one with id "123456" and high
            // importance is created before notify; earlier versions instead ask for the default
            // sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "QR-Barcode Scanner";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("123456", name, importance);

                // Create a notification and set the notification channel.

                Notification notification = new Notification.Builder(context)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_notifcation_icon)
                        .setLargeIcon(result)
                        .setChannelId("123456")
                        .build();

                mNotifyMgr.createNotificationChannel(mChannel);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The fixed id 1 makes each new notification replace the previous one, and
                // FLAG_AUTO_CANCEL removes it when tapped.
                mNotifyMgr.notify(1, notification);

            }else{

                Notification notification = new Notification.Builder(context)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setSmallIcon(R.drawable.ic_stat_notifcation_icon)
                        .setLargeIcon(result)
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotifyMgr.notify(1, notification);
            }
        }catch (Exception e){
            // Any failure while building or posting is only logged, so the sound below still
            // plays.
            e.printStackTrace();
        }
        // The sound is played separately on the notification stream, with prepare running
        // synchronously before start.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mp = new MediaPlayer() ;
        try {
            mp.setDataSource(context, notification);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released when playback finishes, or below when it fails to
                    // start.
                    mp.release();
                }
            });
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // On a failure the player is released here, since the completion listener never runs.
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    public ScanNotificationTask(Context context, String text, String filePath, boolean useFileProvider) {
        this.useFileProvider = useFileProvider;
        this.text = text;
        this.context = context;
        this.filePath = filePath;
    }
}
