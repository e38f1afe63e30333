/*
 * Connects a ShoutcastInfoTask for one item to the owner. A successful load goes to showTrackInfo.
 */
package com.mivorio.dev442089.app508799;

  final class Audio76558LoadListener
    implements ShoutcastInfoTask.LoadListener
  {
    final Audio76558 owner;
    final AudioItem item;

    Audio76558LoadListener(Audio76558 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
      owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int reason) {
      // Only these two reasons record the URL in lastFailedUrl. Any other error reason is ignored.
      if (reason == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || reason == ShoutcastInfoTask.ERROR_CONNECTION) {
        owner.lastFailedUrl = url;
      }
    }

}
