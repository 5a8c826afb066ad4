/* Stand-in for Cling: the devices of the in-process network; listeners hear of them off the caller's thread. */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;

public class Registry {
	private final CopyOnWriteArrayList<Device> devices = new CopyOnWriteArrayList<Device>();
	private final CopyOnWriteArrayList<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

	public Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	public void addListener(RegistryListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void addDevice(LocalDevice device) {
		if (devices.addIfAbsent(device))
			notify(device, true);
	}

	public void removeDevice(LocalDevice device) {
		if (devices.remove(device))
			notify(device, false);
	}

	/** Announces every device again, as an answer to a search. */
	public void advertise() {
		for (Device d : devices)
			notify((LocalDevice) d, true);
	}

	private void notify(final LocalDevice device, final boolean added) {
		new Thread(new Runnable() {
			public void run() {
				for (RegistryListener l : listeners) {
					if (added)
						l.localDeviceAdded(Registry.this, device);
					else
						l.localDeviceRemoved(Registry.this, device);
				}
			}
		}).start();
	}
}
