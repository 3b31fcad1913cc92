/*
 * Stand-in for the ID3 library's MusicMetadataSet: the tags read from one file.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {
	private final MusicMetadata simplified;

	public MusicMetadataSet(MusicMetadata simplified) {
		this.simplified = simplified;
	}

	public IMusicMetadata getSimplified() {
		return simplified;
	}
}
