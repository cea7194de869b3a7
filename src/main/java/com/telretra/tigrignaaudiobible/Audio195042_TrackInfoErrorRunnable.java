/*
 * A Runnable that removes dialog 3, then fills the activity's track-info fields with only the
 * item's title and description and shows dialog 2. Artist, album, year and shoutcast are left
 * empty.
 */
package com.telretra.tigrignaaudiobible;

final class Audio195042_TrackInfoErrorRunnable implements Runnable
{
    final Audio195042 audio;
    final AudioItem item;

    Audio195042_TrackInfoErrorRunnable(Audio195042 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // This runs only after every field above is set.
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
