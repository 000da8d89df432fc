/*
 * Runs each request on the IntentService's single worker thread, one at a time. onHandleIntent
 * reads the extras, and setSound maps the type to a folder and a MediaStore flag, copies the audio
 * through openTrack and copy, registers the file and sets the system default. Every outcome that
 * onHandleIntent handles, including a missing intent or item and each caught exception, ends in
 * one local broadcast, so a waiting screen always hears back.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens start it with the
 * track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager type
 * (RINGTONE_TYPE: 1, 2 or 4), once write-settings and storage permission are granted. The track's
 * audio is copied into the shared folder for that kind of sound, added to MediaStore marked as
 * that kind, and made the default for the type. RINGTONE_SET is broadcast on success, ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obbevik.christiannodal.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every path that does not reach the end of setSound, so the broadcast
        // defaults to ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type gives -1, which no case in setSound matches, so the request ends in
            // ERROR.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
            if (item != null && item.uri != null) {
                try {
                    done = setSound(item, folder, type);
                } catch (IOException | SecurityException | IllegalArgumentException e) {
                    // The audio could not be read or written, or MediaStore or the system settings
                    // refused the sound
                    e.printStackTrace();
                }
            }
        }
        // The broadcast carries no extras; its action alone tells success from failure, and
        // because it is local, only receivers in this process hear it.
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item into the type's shared folder (Ringtones, Notifications or Alarms), replaces
     * any MediaStore entry for that file with a new one flagged IS_RINGTONE, IS_NOTIFICATION or
     * IS_ALARM, and makes it the type's default. Returns false if the type is unknown, the storage
     * is not mounted or MediaStore gives no entry. A failed copy leaves no file behind.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        // The file keeps the name the track has at its source: "a.mp3" from the asset "a.mp3" or
        // from "http://host/sounds/a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        // When the URI has no last path segment, the track's title names the file instead.
        if (name == null || name.length() == 0) {
            name = item.title;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored: it is false when the folder already exists, and a real
        // failure surfaces as an IOException from the copy.
        dir.mkdirs();
        File file = new File(dir, name);

        // An earlier entry for the same file is dropped first, so the new one is the only one.
        // This comes before the copy, as removing an entry may remove its file.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});

        // Deleting the partly written file keeps a half-copied track out of the shared folder; the
        // exception still reaches onHandleIntent.
        try {
            copy(openTrack(item, folder), file);
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The file name is used as the MediaStore title when the track has none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, for example
        // "chime"; an unknown extension just leaves MIME_TYPE out.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(flagColumn, true);
        // insert returns null when the provider adds no row; the copied file then stays on storage
        // without a MediaStore entry.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        // type is one of the three RingtoneManager constants here, because any other value
        // returned early.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Opens the track's audio: an asset under the playlist's asset folder (a null or empty folder
     * uses the uri as it stands), a URL, or a file given as a path or a file: URI.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            // Asset paths are relative to the assets root; for example, folder "sounds" and uri
            // "a.mp3" open "sounds/a.mp3".
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        if (item.isUrl()) {
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getScheme() == null ? item.uri : uri.getPath());
    }

    /**
     * Closes both streams on every path, the output before the input, and closes in even when the
     * output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
