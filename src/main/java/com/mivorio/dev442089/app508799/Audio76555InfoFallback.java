/*
 * A runnable that clears the owner's pending info request and dialog 3. It then fills the
 * track-info fields from the item alone, with artist, album, year and the stream field blank, and
 * shows dialog 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76555InfoFallback implements Runnable {

	final Audio76555 owner;
	final AudioItem item;

	Audio76555InfoFallback(Audio76555 audio76555, AudioItem item) {
		this.owner = audio76555;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		// Unlike the metadata callback, this removes dialog 3 again before the fields are filled.
		owner.removeProgressDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
