package com.telretra.tigrignaaudiobible;

/**
 * Callback for a stream info lookup on one item.
 */
final class Audio195042_StreamTrackInfoCallback implements StreamInfoTask.Callback
{
    final Audio195042 audio;
    final AudioItem item;

    Audio195042_StreamTrackInfoCallback(Audio195042 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(MediaInfo info)
    {
        audio.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // A page that could not be fetched is not remembered, so it is tried again.
        if (errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
            audio.lastBadStreamUri = streamUri;
    }
}
