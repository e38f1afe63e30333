/*
 * Forwards a ShoutcastInfoTask's outcome for one AudioItem to the Audio76549 activity: results go
 * to showStreamInfo, and some failures store the URI.
 */
package com.mivorio.dev442089.app508799;

final class Audio76549LoadListener implements ShoutcastInfoTask.LoadListener
{	
	final Audio76549 activity;
	final AudioItem item; 
	
	Audio76549LoadListener(Audio76549 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio76549.showStreamInfo(activity, item, result);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		// Only these two error codes record the URI in lastStreamError; any other code is ignored.
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION)
		{
			activity.lastStreamError = uri;
		}	
	}
}
