/*
 * Stand-in for the ID3 library's IMusicMetadata: the simplified tag fields.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
	String getArtist();
	String getAlbum();
	String getSongTitle();
	Number getTrackNumber();
}
