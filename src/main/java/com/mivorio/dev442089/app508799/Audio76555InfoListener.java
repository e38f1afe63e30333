/*
 * A callback that clears the pending request and dialog 3, takes the title and description from
 * the item and artist, album and year from the metadata, then shows dialog 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76555InfoListener implements TrackInfoListener {

	final Audio76555 owner;
	final AudioItem item;

	Audio76555InfoListener(Audio76555 audio76555, AudioItem item) {
		this.owner = audio76555;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with those three fields blank.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetInfoScroll();
		owner.showingTrackInfo = true;
		owner.removeProgressDialog();
		owner.showDialog(2);
	}
}
