package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * What the screen tests read off a screen: a row of its list, a view's text, the player's state,
 * a row's icon and the SetRingtoneService request the screen made; closing its dialog; and the tags
 * of an asset.
 */
final class ScreenTests {

    /** The keys of the tags the track info shows: title, artist, album, year and genre. */
    static final int[] TAG_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_GENRE};

    private ScreenTests() {
    }

    /** The row at the position, with the list laid out so that every row has its view. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 2000 size lays out enough rows. A position without a laid-out row gives a
        // null holder and a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void assertPlaying(Activity screen, boolean playing) {
        // Play and pause replace each other: exactly one of them is visible.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    static void assertRowIcon(Activity screen, int position, int drawable) {
        ImageView icon = (ImageView) row(screen, position).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The shadow records the resource the drawable was created from.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Takes the one service request made since, and checks it asks SetRingtoneService for the track. */
    static void assertRingtoneService(List<Intent> started, String title, int type) {
        // Exactly one request since the last call. Removing it leaves the list empty for the next
        // check.
        assertEquals(1, started.size());
        Intent intent = started.remove(0);
        String p = "com.mivorio.dev442089.app508799.";
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(p + "SetRingtoneService.AUDIO_ITEM")).title);
        // 0 when the extra is missing.
        assertEquals(type, intent.getIntExtra(p + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /**
     * Taps OK on the dialog shown (track info, or a permission's explanation) and returns the
     * track info it showed, null for another dialog. Robolectric prepares a managed dialog only
     * when it creates it, a device on every showDialog: the track info dialog is removed, so the
     * next one is prepared again.
     */
    static View closeInfo(Activity screen) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View info = dialog.findViewById(R.id.scrollview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.removeDialog(2);
        return info;
    }

    /**
     * Registers what the device's retriever reads from the asset, in the order of TAG_KEYS.
     */
    static void addAssetTags(Context context, String asset, String... tags) throws IOException {
        // Keys the data source on the offset alone, so opening the same asset again yields the
        // same key even with a different descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // More tags than TAG_KEYS throws; fewer set only the first keys.
            for (int i = 0; i < tags.length; i++)
                ShadowMediaMetadataRetriever.addMetadata(source, TAG_KEYS[i], tags[i]);
        }
    }
}
