/*
 * Relays status-page results for one item: a successful load goes straight to the owner's
 * showTrackInfo. An error only records the failing uri in lastBadHtml for the two codes checked,
 * and other codes are ignored.
 */
package com.mivorio.dev442089.app508799;

final class Audio76555LoadListener implements ShoutcastInfoTask.LoadListener {

	final Audio76555 owner;
	final AudioItem item;

	Audio76555LoadListener(Audio76555 audio76555, AudioItem item) {
		this.owner = audio76555;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int code) {
		// Keep the failed response only for codes -3 and -1
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
			owner.lastBadHtml = uri;
		}
	}
}
