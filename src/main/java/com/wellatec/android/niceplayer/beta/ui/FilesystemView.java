/*
 * A folder browser made of a path label, a list and storage buttons. init must be called once the
 * child views exist, since the constructor wires nothing; it sets up the clicks and opens the
 * primary external storage. Every move goes through show, which stays on the current folder when
 * the target cannot be listed.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.adapter.FilesystemAdapter;

import java.io.File;

/**
 * The file browser: a folder's audio files and subfolders, the folder's path (a click on it goes
 * up) and buttons for the root, the internal storage and the removable storage.
 */
public class FilesystemView extends LinearLayout
{
	private FilesystemAdapter _adapter;
	private TextView _currentPath;
	private File _current;

	public FilesystemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init()
	{
		_adapter = new FilesystemAdapter(getContext());
		_currentPath = (TextView) findViewById(R.id.currentPath);
		ListView list = (ListView) findViewById(R.id.dirContent);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = _adapter.getItem(position);
				// Clicks on files do nothing here.
				if (f.isDirectory())
					show(f);
			}
		});
		_currentPath.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the root the parent is null and the click is ignored.
				if (_current != null && _current.getParentFile() != null)
					show(_current.getParentFile());
			}
		});
		setButton(R.id.root_button, new File("/"));
		setButton(R.id.internal_button, Environment.getExternalStorageDirectory());
		setButton(R.id.microsd_button, removableStorage());
		show(Environment.getExternalStorageDirectory());
	}

	private void setButton(int id, final File dir)
	{
		View button = findViewById(id);
		// A volume that is not found hides its button.
		if (dir == null)
		{
			button.setVisibility(View.GONE);
			return;
		}
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show(dir);
			}
		});
	}

	/**
	 * The root of the first secondary storage volume, found from the app's files folder on it.
	 */
	private File removableStorage()
	{
		File[] dirs = getContext().getExternalFilesDirs(null);
		// Index 0 is the primary storage, so the search starts at 1; entries are null for volumes
		// that are not mounted.
		for (int i = 1; i < dirs.length; i++)
		{
			if (dirs[i] == null)
				continue;
			String path = dirs[i].getAbsolutePath();
			int end = path.indexOf("/Android/");
			// Cuts off the app's folder: "/storage/sdcard1/Android/data/pkg/files" gives
			// "/storage/sdcard1".
			return new File(end > 0 ? path.substring(0, end) : path);
		}
		return null;
	}

	private void show(File dir)
	{
		// null means the path is unreadable or not a folder; _current and the label are left as
		// they were.
		if (dir.listFiles() == null)
			return;
		_current = dir;
		_adapter.update(dir);
		_currentPath.setText(dir.getAbsolutePath());
	}
}
