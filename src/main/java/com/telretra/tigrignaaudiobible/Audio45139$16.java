package com.telretra.tigrignaaudiobible;

/**
 * Callback for a stream info lookup on one item.
 */
final class Audio45139$16 implements StreamInfoTask.Callback
{
    final Audio45139 audio;
    final AudioItem item;

    Audio45139$16(Audio45139 audio, AudioItem item)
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
    public final void onError(String rawData, int errorCode)
    {
        // Raw data is kept only for codes -3 and -1; other codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = rawData;
    }
}
