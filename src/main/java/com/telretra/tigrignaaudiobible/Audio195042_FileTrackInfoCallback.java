/*
 * Puts the item's title and description, plus artist, album and year from a TrackInfo result, into
 * the activity's track-info fields, then shows dialog 2.
 */
package com.telretra.tigrignaaudiobible;

final class Audio195042_FileTrackInfoCallback implements TrackInfoCallback
{
    final Audio195042 audio;
    final AudioItem item;

    Audio195042_FileTrackInfoCallback(Audio195042 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);

        // The reset runs before any field is assigned, so it cannot overwrite the values set
        // below.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is empty on every path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // This runs only after all six fields are set.
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
