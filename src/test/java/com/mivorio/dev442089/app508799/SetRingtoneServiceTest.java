/*
 * Tests that SetRingtoneService copies a track into a sound type's public folder, inserts it into
 * the media store with that type's flag, and makes the new row the default. setUp clears the media
 * provider, marks storage mounted, picks an audio asset and listens for the service's local
 * broadcasts. setSound runs one request to the end, and assertDefaultIs checks the copy, the
 * latest insert and the default. Inserts pile up within a test, so each check reads only the last
 * row.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On API 29+ Robolectric installs a FakeMediaProvider that models the media store a scoped-storage
 * app sees, which refuses {@code _data}; this app (targetSdk 25) is a legacy caller, whose
 * {@code _data} inserts a device accepts. Each test removes that fake, so Robolectric's resolver
 * records every insert and answers the n-th one with {@code <table uri>/n}: that is how a test
 * finds the row a default points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and broadcast actions; the recorder strips it off
     * again.
     */
    private static final String P = "com.mivorio.dev442089.app508799.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes of the broadcasts received, in order, such as "RINGTONE_SET" or "ERROR".
     */
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction().substring(P.length()));
        }
    };
    /**
     * Name of the last asset with an audio extension, or null if the app has none.
     */
    private String tone;

    @Before
    public void setUp() throws Exception {
        // This must run before any service call, or on API 29+ the fake provider refuses the _data
        // column and no insert is recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The error test later sets MEDIA_REMOVED to make even an asset fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".ogg"))
                tone = name;
        }
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // the LocalBroadcastManager outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Stores null under the name the remote-track test fills, so the next test does not start
        // with that test's cache map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the copy and insert finish before this method goes
        // on.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so without this idle the recorder
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] assetBytes() throws Exception {
        try (InputStream in = app.getAssets().open(tone)) {
            return in.readAllBytes();
        }
    }

    /** Checks that the default of the type is the last media store row, the copy in that folder. */
    private void assertDefaultIs(int type, String directory, String name, byte[] content) throws Exception {
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The copy must hold the source's bytes exactly.
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the last insert counts, because earlier calls in the same test leave their rows
        // behind.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
        ContentValues values = row.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are 1, 2 and 4, so only the flag of the
        // type being set is true; for an alarm the list is [false, false, true].
        assertEquals(Arrays.asList(type == 1, type == 2, type == 4), Arrays.asList(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE),
                values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION), values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM)));
        // The n-th insert gets row n: on the third loop pass of the asset test the expected
        // default ends in /3.
        assertEquals(Uri.withAppendedPath(row.getUri(), String.valueOf(inserts.size())), RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void setsAnAssetAsTheDefaultOfEachSoundType() throws Exception {
        Object[][] types = {{RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS}, {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS}};
        for (Object[] t : types) {
            // Only the broadcasts are reset per pass; the insert list keeps growing.
            answers.clear();
            setSound(new AudioItem("Tone", "", tone, AudioItem.TrackType.ASSET, "", "", ""), (int) t[0]);

            assertEquals(Arrays.asList("RINGTONE_SET"), answers);
            assertDefaultIs((int) t[0], (String) t[1], tone, assetBytes());
        }
    }

    @Test
    public void copiesALocalFileOrTheDownloadedCopyOfARemoteTrack() throws Exception {
        File local = new File(app.getFilesDir(), "local.mp3");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        setSound(new AudioItem("Local", "", local.getAbsolutePath(), AudioItem.TrackType.FILE, "", "", ""), RingtoneManager.TYPE_RINGTONE);
        assertDefaultIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "local.mp3", new byte[]{1, 2, 3});

        // No server is started here, so the copy can only come from the cache entry built below.
        String remote = "http://127.0.0.1:8765/files/remote.mp3";
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The entry gets a file name picked by the cache, and that file is written into before the
        // map is stored.
        cache.setItemName(remote, cache.getUnusedFileName(remote));
        cache.setItemFlag(remote, true);
        File downloaded = new File(cache.getFilePath(remote));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[]{4, 5});
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        setSound(new AudioItem("Remote", "", remote, AudioItem.TrackType.URL, "", "", ""), RingtoneManager.TYPE_ALARM);
        // The copy is named after the URL's last segment, remote.mp3, not after the cache file.
        assertDefaultIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "remote.mp3", new byte[]{4, 5});

        // Both calls answered RINGTONE_SET and nothing else.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void aTrackWithNoFileOrUnmountedStorageGivesErrorAndKeepsTheDefault() {
        // Nothing is written to this path.
        String missing = new File(app.getFilesDir(), "missing.mp3").getAbsolutePath();
        setSound(new AudioItem("Missing", "", missing, AudioItem.TrackType.FILE, "", "", ""), RingtoneManager.TYPE_RINGTONE);
        // a remote track the cache has not downloaded
        setSound(new AudioItem("Remote", "", "http://127.0.0.1:8765/files/a.mp3", AudioItem.TrackType.URL, "", "", ""),
                RingtoneManager.TYPE_RINGTONE);
        // From here on, storage counts as unmounted, so a readable asset fails too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setSound(new AudioItem("Tone", "", tone, AudioItem.TrackType.ASSET, "", "", ""), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // No failure may leave a half-made media store row.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
