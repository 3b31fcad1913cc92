/*
 * Stand-in for the ID3 library's MusicMetadata: the simplified tag fields of one file.
 */
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {
	private String artist, album, songTitle;
	private Number trackNumber;

	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getSongTitle() { return songTitle; }
	public Number getTrackNumber() { return trackNumber; }

	public void setArtist(String artist) { this.artist = artist; }
	public void setAlbum(String album) { this.album = album; }
	public void setSongTitle(String songTitle) { this.songTitle = songTitle; }
	public void setTrackNumber(Number trackNumber) { this.trackNumber = trackNumber; }
}
