/* Stand-in for Cling: the control point of the in-process network. Actions run on a pool thread and
 * end in success or failure; each subscription gets its events in order on its own thread. */
package org.teleal.cling.controlpoint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.registry.Registry;

public class ControlPoint {
	private static final ExecutorService ACTIONS = Executors.newCachedThreadPool(daemon("upnp-action"));
	private final Registry registry;

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public static ThreadFactory daemon(final String name) {
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		};
	}

	public void search() {
		registry.advertise();
	}

	/**
	 * Returns nothing here, where Cling's execute for an action gives back a Future.
	 */
	public void execute(final ActionCallback callback) {
		ACTIONS.execute(new Runnable() {
			public void run() {
				ActionInvocation invocation = callback.getActionInvocation();
				try {
					callback.getService().invoke(invocation);
				} catch (Exception e) {
					callback.failure(invocation, new UpnpResponse(500, e.getMessage()), e.getMessage());
					return;
				}
				callback.success(invocation);
			}
		});
	}

	public void execute(final SubscriptionCallback callback) {
		final GENASubscription subscription = new GENASubscription(callback.getService());
		final ThreadPoolExecutor events = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), daemon("upnp-event"));
		events.allowCoreThreadTimeOut(true);
		try {
			callback.getService().subscribe(new Consumer<String>() {
				public void accept(final String lastChange) {
					events.execute(new Runnable() {
						public void run() {
							if (lastChange == null) {
								callback.ended(subscription, CancelReason.DEVICE_WAS_REMOVED, null);
								return;
							}
							// eventsMissed is never called by this stub, unlike Cling, which
							// reports gaps in event sequence numbers.
							if (subscription.getCurrentSequence() == null)
								callback.established(subscription);
							subscription.receive(lastChange);
							callback.eventReceived(subscription);
						}
					});
				}
			});
		} catch (final Exception e) {
			events.execute(new Runnable() {
				public void run() {
					callback.failed(subscription, null, e, e.getMessage());
				}
			});
		}
	}
}
