/*
 * Sets a track as the default sound of one type in a background worker. onHandleIntent reads the
 * track, its playlist folder and the sound type from the intent extras and calls setSound only
 * when external storage is mounted. setSound first finds a readable copy of the track, then copies
 * it into the public folder of that type, adds a media store row flagged for that type, and makes
 * the new row the default. Whatever happens, the worker sends exactly one broadcast per intent:
 * RINGTONE_SET when setSound returns true, ERROR otherwise.
 */
package com.mivorio.dev442089.app508799;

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
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * public folder of that sound type, adds it to the media store and makes it the default. Answers
 * with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev442089.app508799.SetRingtoneService.AUDIO_FOLDER");
        // 1, 2 or 4: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        int type = intent.getIntExtra("com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // The public sound folders live on external storage, so when it is not mounted the copy is
        // never tried and the caller gets ERROR.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException e) {
                // A failed copy or read leaves set false, so the caller still gets an ERROR
                // broadcast and is not left waiting.
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(set ? "com.mivorio.dev442089.app508799.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev442089.app508799.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false when the track has no copy on the device: a remote track counts only once the
     * cache has downloaded it.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String source;
        // An asset is opened later through the AssetManager, so source stays an asset path; for
        // example folder "lists" and uri "a.mp3" give "lists/a.mp3", while a null or empty folder
        // leaves "a.mp3".
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when one is set.
            source = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        } else if (item.trackType == AudioItem.TrackType.FILE) {
            source = item.uri;
        } else {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // A missing cache map and a track not yet downloaded both end here, which reaches the
            // caller as ERROR.
            if (cache == null || !cache.hasCachedFile(item.uri))
                return false;
            source = cache.getFilePath(item.uri);
        }

        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            // Type 1 and any value other than 2 or 4 land in the ringtones folder.
            default:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        directory.mkdirs();
        // The copy keeps the source's file name, so setting the same track again overwrites the
        // earlier copy.
        File soundFile = new File(directory, new File(source).getName());
        try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source);
             OutputStream out = new FileOutputStream(soundFile)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String name = soundFile.getName();
        // The text after the last dot, lowercased, picks the MIME type; "Song.MP3" gives "mp3".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag matching the type is true, so the row is listed as a sound of that type
        // and not as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Without a media store row there is no uri to make the default, so this is reported as
        // ERROR.
        if (soundUri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
