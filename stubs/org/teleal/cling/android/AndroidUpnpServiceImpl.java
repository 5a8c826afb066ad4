/* Stand-in for Cling: a bound Service running an in-process UPnP network with one renderer device. */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.registry.Registry;

/**
 * Unlike Cling's service, which runs UPnP over the real network, this stub keeps an in-process
 * registry and adds one loopback renderer on create.
 */
public class AndroidUpnpServiceImpl extends Service {
	private Registry registry;
	private ControlPoint controlPoint;
	private LoopbackAVTransport avTransport;
	private LocalDevice renderer;
	private IBinder binder;

	@Override
	public void onCreate() {
		registry = new Registry();
		controlPoint = new ControlPoint(registry);
		avTransport = new LoopbackAVTransport();
		String udn = "uuid:" + UUID.nameUUIDFromBytes((getPackageName() + "/renderer").getBytes());
		renderer = new LocalDevice(udn, "Loopback Renderer", new Icon[0], new org.teleal.cling.model.meta.Service[] { avTransport });
		binder = new LocalBinder();
		registry.addDevice(renderer);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		registry.removeDevice(renderer);
		avTransport.shutdown();
	}

	class LocalBinder extends Binder implements AndroidUpnpService {
		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
