package com.telretra.tigrignaaudiobible;

/**
 * Callback for a stream info lookup on one item.
 */
final class Audio195042$16 implements StreamInfoTask.Callback
{
    final Audio195042 audio;
    final AudioItem item;

    Audio195042$16(Audio195042 audio, AudioItem item)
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
        // Raw data is kept only for codes -3 and -1; any other code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = rawData;
    }
}
