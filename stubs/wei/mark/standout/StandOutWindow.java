/* Stand-in for StandOut's StandOutWindow: a Service that adds, moves, updates and removes floating windows through WindowManager, driven by start intents (show, close, send data). */
package wei.mark.standout;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {
	public static final int DEFAULT_ID = 0;
	public static final int DISREGARD_ID = -2;
	private static final String SHOW = "standout.SHOW", CLOSE = "standout.CLOSE", CLOSE_ALL = "standout.CLOSE_ALL", SEND_DATA = "standout.SEND_DATA";

	private final HashMap<Integer, Window> mWindows = new HashMap<Integer, Window>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static class StandOutLayoutParams extends WindowManager.LayoutParams {
		public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
			super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_FOCUSABLE | FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
			gravity = Gravity.TOP | Gravity.LEFT;
			x = xpos;
			y = ypos;
		}
	}

	public abstract String getAppName();
	public abstract int getAppIcon();
	public abstract void createAndAttachView(int id, FrameLayout frame);
	public abstract StandOutLayoutParams getParams(int id, Window window);

	public int getFlags(int id) {
		return 0;
	}

	public String getPersistentNotificationMessage(int id) {
		return "";
	}

	public Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	public void onMove(int id, Window window, View view, MotionEvent event) {
	}

	public boolean onFocusChange(int id, Window window, boolean focus) {
		return false;
	}

	private static Intent intent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
		return new Intent(context, cls).setAction(action).putExtra("id", id);
	}

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(intent(context, cls, SHOW, id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(intent(context, cls, CLOSE_ALL, DEFAULT_ID));
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return intent(context, cls, CLOSE, id);
	}

	public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		context.startService(intent(context, toCls, SEND_DATA, toId).putExtra("requestCode", requestCode)
				.putExtra("data", data).putExtra("fromCls", fromCls).putExtra("fromId", fromId));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int id = intent.getIntExtra("id", DEFAULT_ID);
			if (id == DISREGARD_ID)
				id = DEFAULT_ID;
			String action = intent.getAction();
			if (SHOW.equals(action))
				show(id);
			else if (CLOSE.equals(action))
				close(id);
			else if (CLOSE_ALL.equals(action))
				closeAll();
			else if (SEND_DATA.equals(action))
				onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
						(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", 0));
		}
		if (mWindows.isEmpty())
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	private WindowManager windowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	private void show(int id) {
		if (mWindows.containsKey(id))
			return;
		Window window = new Window(this, id);
		// The Window frame itself is the container handed to createAndAttachView here, not a
		// separate body view inside it as in StandOut.
		createAndAttachView(id, window);
		StandOutLayoutParams params = getParams(id, window);
		window.setLayoutParams(params);
		windowManager().addView(window, params);
		mWindows.put(id, window);
		if (mWindows.size() == 1)
			startForeground(getClass().getName().hashCode(), notification(id));
	}

	private Notification notification(int id) {
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(getAppIcon())
				.setContentTitle(getAppName()).setContentText(getPersistentNotificationMessage(id)).setOngoing(true);
		Intent intent = getPersistentNotificationIntent(id);
		if (intent != null)
			builder.setContentIntent(PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}

	/**
	 * The view is removed at once, whereas StandOut first asks onClose, which can cancel the
	 * close, and runs a close animation before removal.
	 */
	private void close(int id) {
		Window window = mWindows.remove(id);
		if (window != null)
			windowManager().removeView(window);
		if (mWindows.isEmpty())
			stopForeground(true);
	}

	public Window getWindow(int id) {
		return mWindows.get(id);
	}

	/**
	 * StandOut first asks onUpdate, which can cancel the change; this stub always applies the
	 * params to any window currently shown.
	 */
	public void updateViewLayout(int id, StandOutLayoutParams params) {
		Window window = mWindows.get(id);
		if (window != null)
			windowManager().updateViewLayout(window, params);
	}

	/** Deferred, since it is often called from a window's own touch handling. */
	public void closeAll() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mWindows.isEmpty())
					return;
				for (Integer id : new ArrayList<Integer>(mWindows.keySet()))
					close(id);
				stopSelf();
			}
		});
	}

	@Override
	public void onDestroy() {
		for (Integer id : new ArrayList<Integer>(mWindows.keySet()))
			close(id);
		super.onDestroy();
	}
}
