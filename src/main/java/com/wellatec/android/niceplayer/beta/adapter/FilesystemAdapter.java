/*
 * Lists the entries that AudioFileFilter accepts in one folder as list rows, and turns a tap on a
 * row's play or queue button into play-queue entries. update records the path, re-lists it unless
 * it is a regular file, and notifies the list. getView binds one row for each listed File and
 * attaches its click listeners. For a folder row, getSongfiles walks the folder recursively, so
 * every file nested under it is queued in walk order. Paths the library does not know are queued
 * as keys that carry only the path.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.object.AudioFileFilter;
import com.wellatec.android.niceplayer.beta.object.Song;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilesystemAdapter extends BaseAdapter
{
	private final Context _context;
	
	/**
	 * Starts empty so getCount is 0 until the first update.
	 */
	private List<File> _files = Collections.emptyList();
	private Drawable _dirIcon;
	private Drawable _playIcon;
	private File	 _currentPath;
	
	public FilesystemAdapter(Context context)
	{
		_context		 = context;
		// The icons come from the theme of MainActivity._instance rather than the given context,
		// so that instance must exist before construction; index 0 and 1 follow the order of the
		// attribute array, and recycle is called only after both drawables are read.
		TypedArray r	 = MainActivity._instance.getTheme().obtainStyledAttributes(new int[] { R.attr.filesystemIcon, R.attr.playIcon });
		_dirIcon		 = r.getDrawable(0);
		_playIcon		 = r.getDrawable(1);
		r.recycle();
	}

	public void		update(String path)
	{
		_currentPath = new File(path);
		// For a regular file the previous listing is kept and only the current path changes. Only
		// a directory is re-listed. One that is gone or cannot be read lists as empty.
		if (!_currentPath.isFile())
			_files = listAudioFiles(_currentPath);
		notifyDataSetChanged();
	}	
	
	/**
	 * Same as update(String) for a File the caller already holds.
	 */
	public void		update(File path)
	{
		_currentPath = path;
		if (!_currentPath.isFile())
			_files = listAudioFiles(_currentPath);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _files.size();
	}

	@Override
	public File getItem(int position) {
		return _files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids are reassigned whenever the listing is re-read.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		TextView file_name;
		ImageView icon;
		
		if (convertView == null)
		{
			// A freshly inflated row stores its name and icon views as tags keyed by their view
			// ids, so a recycled row can get them back without searching its children.
			convertView =  View.inflate(NicePlayer.getAppContext(), R.layout.filesystem_view_row, null);
			convertView.findViewById(R.id.container).setBackgroundColor(MainActivity.PRIMARY_BG_COLOR);
			file_name = (TextView)convertView.findViewById(R.id.file_name);
			file_name.setTextColor(MainActivity.PRIMARY_COLOR);
			icon = (ImageView)convertView.findViewById(R.id.icon);
			convertView.setTag(R.id.file_name, file_name);
			convertView.setTag(R.id.icon, icon);
			convertView.setTag(R.id.convert_index, position);
		}
		else		 
		{
			file_name = (TextView) convertView.getTag(R.id.file_name);
			icon = (ImageView)convertView.getTag(R.id.icon);
		}
		
		File f = getItem(position);
		
		file_name.setText(f.getName());
		// The type is checked when the row is bound; an entry that is no longer a regular file
		// gets the folder icon.
		if (f.isFile())
			icon.setImageDrawable(_playIcon);
		else
			icon.setImageDrawable(_dirIcon);


		ImageButton button_playNow = (ImageButton)convertView.findViewById(R.id.playButton);
		button_playNow.setImageDrawable(MainActivity.FS_PLAY);
		
		ImageButton button_queue = (ImageButton)convertView.findViewById(R.id.queueButton);
		button_queue.setImageDrawable(MainActivity.FS_QUEUE);
		
		// Listeners are replaced on every bind, so the captured position always matches the item
		// the recycled row now shows.
		button_playNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Play now empties the queue, adds the file or every file found under the folder,
				// then makes index 0 current and starts playback.
				NicePlayer.PlayQueue.clear();
				if (getItem(position).isFile())
					NicePlayer.PlayQueue.add(getSongKey(getItem(position).getAbsolutePath()));
				else
				{
					List<File> files = getSongfiles(getItem(position));
					for (File subFile : files)
						NicePlayer.PlayQueue.add(getSongKey(subFile.getAbsolutePath()));
				}
				NicePlayer.PlayQueue.setCurrent(0);
				NicePlayer.PlayQueue.play(null, 0);
			}
		});
		
		// Queue appends to the existing queue without clearing it or starting playback.
		button_queue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getItem(position).isFile())
					NicePlayer.PlayQueue.add(getSongKey(getItem(position).getAbsolutePath()));
				else
				{
					List<File> files = getSongfiles(getItem(position));
					for (File subFile : files)
						NicePlayer.PlayQueue.add(getSongKey(subFile.getAbsolutePath()));
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Recursive depth-first walk. Each subdirectory's songs are inserted where the directory
	 * stood, so at every level the order follows listFiles. A directory that cannot be listed adds
	 * nothing.
	 */
	public List<File> getSongfiles(File f)
	{
		List<File> files = listAudioFiles(f);
		List<File> songFiles = new ArrayList<File>();
		for (File subFile : files)
		{
			// Example: a folder listed as [a.mp3, B, c.mp3], where B holds b.mp3, yields [a.mp3,
			// b.mp3, c.mp3].
			if (subFile.isDirectory())
			{
				List<File> subResults = getSongfiles(subFile);
				for (File subRes : subResults)
					songFiles.add(subRes);
			}
			else
				songFiles.add(subFile);
		}
		return songFiles;
	}
	
	/** The folder's audio files and subfolders; one that is gone or cannot be read lists as empty. */
	private static List<File> listAudioFiles(File dir)
	{
		File[] files = dir.listFiles(new AudioFileFilter());
		// Arrays.asList returns a fixed-size view over the array, which is enough because callers
		// only read the list.
		return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
	}
	
	/**
	 * Uses the library's key for the absolute path; for a path the library lacks, it builds a key
	 * whose first two parts are null and whose last is the path, so files outside the library can
	 * still be queued.
	 */
	private Song.SongKey		getSongKey(String path)
	{
		Song.SongKey songKeyFromPath = NicePlayer.Library.getSongKeyFromPath(path);
		return songKeyFromPath == null ? new Song.SongKey(null, null, path) : songKeyFromPath;
	}
	
}
