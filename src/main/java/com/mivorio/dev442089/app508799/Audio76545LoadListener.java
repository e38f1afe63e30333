package com.mivorio.dev442089.app508799;

/**
 * Load callbacks for the Shoutcast track info lookup of one audio item.
 */
final class Audio76545LoadListener implements ShoutcastInfoTask.LoadListener
{
  final Audio76545 activity;
  final AudioItem item;

  /**
   * Each lookup gets its own listener bound to one item.
   */
  Audio76545LoadListener(Audio76545 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // The result is shown for the item captured when the lookup started, not for whatever is
    // playing now.
    activity.showTrackInfo(this.item, result);
  }

  /**
   * On error no dialog is removed or shown; at most the uri is recorded.
   */
  @Override
  public final void onError(String uri, int error)
  {
    // Only errors -3 and -1 record the stream's uri in lastBadHtml; any other error code is
    // ignored.
    if(error == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || error == ShoutcastInfoTask.ERROR_CONNECTION)
      activity.lastBadHtml = uri;
  }
}
