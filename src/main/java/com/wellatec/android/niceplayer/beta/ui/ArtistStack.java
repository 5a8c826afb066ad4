/*
 * Builds the collection screen from the artist_stack layout and gives its list a new StackAdapter,
 * which the public Adapter field exposes to other code.
 */
package com.wellatec.android.niceplayer.beta.ui;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.adapter.StackAdapter;

/**
 * The collection screen: the list of artist cards, filled by a StackAdapter.
 */
public class ArtistStack extends FrameLayout
{
	public static long time;
	public StackAdapter Adapter;

	public ArtistStack()
	{
		super(MainActivity._instance);
		// Records when the screen was built; the static field holds only the latest instance's
		// time.
		time = System.currentTimeMillis();
		LayoutInflater.from(getContext()).inflate(R.layout.artist_stack, this);
		ListView list = (ListView) findViewById(R.id.stackContainer);
		list.setDivider(null);
		list.setDividerHeight(0);
		Adapter = new StackAdapter(list);
		list.setAdapter(Adapter);
	}
}
