/*
 * Stand-in for the ID3 library's MyID3, handing the work to the served mp3agic: read gives the
 * ID3 fields of an mp3 file (null when it is no mp3), update writes them back as an ID3v2 tag.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MyID3 {

	public MusicMetadataSet read(File file) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
		MusicMetadata metadata = new MusicMetadata();
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		if (tag != null) {
			metadata.setArtist(tag.getArtist());
			metadata.setAlbum(tag.getAlbum());
			metadata.setSongTitle(tag.getTitle());
			try {
				metadata.setTrackNumber(Integer.valueOf(tag.getTrack()));
			} catch (Exception e) {
			}
		}
		return new MusicMetadataSet(metadata);
	}

	public void update(File file, MusicMetadataSet set, MusicMetadata values)
			throws UnsupportedEncodingException, ID3WriteException, IOException {
		File temp = new File(file.getPath() + ".id3");
		try {
			Mp3File mp3 = new Mp3File(file);
			ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
			tag.setArtist(values.getArtist());
			tag.setAlbum(values.getAlbum());
			tag.setTitle(values.getSongTitle());
			mp3.setId3v2Tag(tag);
			mp3.save(temp.getPath());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ID3WriteException(e.getMessage(), e);
		}
		if (!file.delete() || !temp.renameTo(file))
			throw new IOException("Cannot replace " + file);
	}
}
