/*
 * Lists the targets in a spinner, with position 0 fixed as the local device and position n showing
 * _devices entry n-1. Every getView call inflates a new row. For a remote device that lists an
 * icon, a background thread downloads the first icon once, stores the bitmap on its DeviceDisplay
 * and posts it to the row's ImageView on the UI thread. Other devices, and failed downloads, show
 * the play drawable. clear, add, remove and insert change the list without notifying, so callers
 * have to refresh the adapter themselves.
 */
package com.wellatec.android.niceplayer.beta.adapter;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatec.android.niceplayer.beta.NicePlayer.DeviceDisplay;
import com.wellatec.android.niceplayer.beta.R;
import com.wellatec.android.niceplayer.beta.ui.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.RemoteDevice;

public class UPnpRendererAdapter extends BaseAdapter {
	
	private ArrayList<DeviceDisplay> _devices = new ArrayList<DeviceDisplay>();

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = View.inflate(MainActivity._instance, R.layout.icon_spinner_row, null);
		TextView textview = (TextView)convertView.findViewById(R.id.textview);
		final ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		convertView.setTag(R.id.textview, textview);
		convertView.setTag(R.id.icon, icon);
		if(position > 0) {
			final DeviceDisplay displayDevice = getItem(position);
			final Device device = displayDevice.getDevice();
			textview.setText(displayDevice.getDevice().getDetails().getFriendlyName());
			if(device instanceof RemoteDevice) {
				final Icon[] icons = device.getIcons();
				// Without a usable first icon, a remote row keeps the layout's default image.
				if(icons != null && icons.length > 0 && icons[0] != null && icons[0].getUri() != null) {
						Thread thread = new Thread(new Runnable() {
				            public void run(){
				            	try {
				            		// A bitmap already stored on the device is reused, so only the
				            		// first bind downloads it.
				            		if(displayDevice.icon == null) {
				            			RemoteDevice remoteDevice = (RemoteDevice)device;
				            			String urlString = remoteDevice.getIdentity().getDescriptorURL().getProtocol()
				            							+ "://" + remoteDevice.getIdentity().getDescriptorURL().getAuthority()
				            							+ icons[0].getUri().toString();
				            			final URL url = new URL(urlString);
				            			InputStream in = url.openConnection().getInputStream();
				            			displayDevice.icon = BitmapFactory.decodeStream(in);
				            			in.close();
				            		}
					            	MainActivity._instance.runOnUiThread(new Runnable() {
								        public void run() {
								        	icon.setImageBitmap(displayDevice.icon);
								        }
					            	});	
				            	} catch (Exception e){
				            		// Views may only be touched on the UI thread
				            		MainActivity._instance.runOnUiThread(new Runnable() {
								        public void run() {
								        	// Any failure in the download or decode, bad URL or
								        	// network error included, falls back to the play
								        	// drawable.
								        	icon.setImageResource(R.drawable.play);
								        }
					            	});
				            	}
				            }
				        });
						thread.start();
					}
			} else {
				icon.setImageResource(R.drawable.play);
			}
		} else {
			textview.setText("This device");
			icon.setImageResource(R.drawable.icon);
		}
		return(convertView);
	}

	@Override
	public int getCount() {
		// One more than the device count, for the local device row.
		return(_devices.size() + 1);
	}

	public void clear() {
		_devices.clear();
	}
	
	public void add(DeviceDisplay device) {
		_devices.add(device);
	}
	
	public void remove(DeviceDisplay device) {
		// The position is used only for the log line.
		int position = getPosition(device);
		Log.v("UPnPRendererAdapter", "position:"+position);
		_devices.remove(device);
	}
	
	/**
	 * The position is an index into _devices, which is one below the spinner position.
	 */
	public void insert(DeviceDisplay device, int position) {
		_devices.add(position, device);
	}

	@Override
	public DeviceDisplay getItem(int index) {
		Log.v("UPnpRendererAdapter", "Me want position " + index);
		// Position 0, the local device, has no DeviceDisplay and gives null.
		return ((index > 0) ? _devices.get(index-1) : null);
	}

	@Override
	public long getItemId(int index) {
		return(index);
	}
	
	/**
	 * Returns the index in _devices, one less than the spinner position, or -1 when the device is
	 * not listed.
	 */
	public int getPosition(DeviceDisplay device) {
        return _devices.indexOf(device);
     }
}
