/*
 * Connects a ShoutcastInfoTask for one AudioItem to the Audio76547 activity: a loaded result goes
 * to showStreamInfo, and certain failures record the stream URI.
 */
package com.mivorio.dev442089.app508799;

final class Audio76547LoadListener implements ShoutcastInfoTask.LoadListener
{	
	final Audio76547 activity;
	final AudioItem item; 
	
	Audio76547LoadListener(Audio76547 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio76547.showStreamInfo(activity, item, result);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		// Only these two codes set lastStreamError; every other error code is dropped silently.
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION)
		{
			activity.lastStreamError = uri;
		}	
	}
}
