/*
 * Stand-in for the ID3 library's ID3WriteException (not served by any registry here); the tag
 * work is done by the served mp3agic.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
	public ID3WriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
