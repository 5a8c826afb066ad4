/*
 * Picks the entries a folder listing shows: visible folders, and visible files ending in one of
 * the player's audio extensions, in any letter case.
 */
package com.wellatec.android.niceplayer.beta.object;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts folders and the audio files the player reads, leaving out hidden entries.
 */
public class AudioFileFilter implements FileFilter
{
	private static final String[] EXTENSIONS = { ".mp3", ".m4a", ".aac", ".ogg", ".flac", ".wav" };

	@Override
	public boolean accept(File f)
	{
		// Checked first, so hidden folders are left out too.
		if (f.isHidden())
			return false;
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase(Locale.US);
		for (String ext : EXTENSIONS)
			if (name.endsWith(ext))
				return true;
		return false;
	}
}
