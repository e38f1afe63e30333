package com.mivorio.dev442089.app508799;

final class Audio76547LoadListener implements ShoutcastInfoTask.LoadListener
{	
	final Audio76547 this$0;
	final AudioItem val$item; 
	
	Audio76547LoadListener(Audio76547 audio76547, AudioItem audioitem)
	{
		this$0 = audio76547;
		val$item = audioitem;
	}
	
	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audio76547.showStreamInfo(this$0, val$item, loadresult);
	}
	
	@Override
	public final void onError(String uri, int code)
	{
		// Only error codes -3 and -1 are kept as the last stream error; any other code is dropped
		// and leaves the earlier message in place.
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION)
		{
			this$0.lastStreamError = uri;
		}	
	}
}
