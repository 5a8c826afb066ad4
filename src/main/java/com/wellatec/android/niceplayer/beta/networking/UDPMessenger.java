/*
 * Exchanges short UTF-8 text messages with other devices over UDP. sendMessage opens a fresh
 * socket for each datagram. startMessageReceiver runs a background thread that listens on the
 * port, joins the group when it is a multicast address, and posts each message to the main thread.
 * There the message is stored in incomingMessage just before the subclass's runnable runs, so the
 * runnable reads it through that field.
 */
package com.wellatec.android.niceplayer.beta.networking;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends text datagrams to a group and hands each one received to the subclass's runnable on the
 * main thread. An address that is not a numeric IP is a tag for the configured group, by default
 * 239.255.16.7, set by the system property "niceplayer.partymode.group".
 */
public abstract class UDPMessenger
{
	private final Context _context;
	private final InetAddress _group;
	private final int _port;
	protected IncomingMessage incomingMessage;

	public UDPMessenger(Context context, String multiCastIp, int multiCastPort) throws IllegalArgumentException
	{
		if (multiCastPort <= 0 || multiCastPort > 65535)
			throw new IllegalArgumentException("Bad port " + multiCastPort);
		// Only digits and dots count as an address; anything else, such as a host name, is
		// replaced by the configured group.
		if (!multiCastIp.matches("[0-9.]+"))
			multiCastIp = System.getProperty("niceplayer.partymode.group", "239.255.16.7");
		try {
			_group = InetAddress.getByName(multiCastIp);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}
		// Keeps the application context, so the receiver thread never holds the caller's own
		// context.
		_context = context.getApplicationContext();
		_port = multiCastPort;
	}

	protected abstract Runnable getIncomingMessageAnalyseRunnable();

	public boolean sendMessage(String message)
	{
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try {
			MulticastSocket socket = new MulticastSocket();
			try {
				socket.send(new DatagramPacket(data, data.length, _group, _port));
			} finally {
				socket.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("UDPMessenger", "send failed", e);
			return false;
		}
	}

	public void startMessageReceiver()
	{
		Thread receiver = new Thread("UDPMessenger") {
			@Override
			public void run() {
				WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi drops multicast packets unless a multicast lock is held. It is held for
				// the whole life of the loop and released in finally.
				WifiManager.MulticastLock lock = wifi.createMulticastLock("UDPMessenger");
				lock.acquire();
				Handler main = new Handler(Looper.getMainLooper());
				// A datagram longer than 1024 bytes is cut to this size. The buffer is reused,
				// which is why the text is copied into a String before the next receive.
				byte[] buffer = new byte[1024];
				try {
					MulticastSocket socket = new MulticastSocket(_port);
					if (_group.isMulticastAddress())
						socket.joinGroup(_group);
					// Runs until the socket throws; there is no other way out of the loop.
					while (true)
					{
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						final IncomingMessage message = new IncomingMessage(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress());
						main.post(new Runnable() {
							@Override
							public void run() {
								incomingMessage = message;
								getIncomingMessageAnalyseRunnable().run();
							}
						});
					}
				} catch (IOException e) {
					Log.e("UDPMessenger", "receive failed", e);
				} finally {
					lock.release();
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public static class IncomingMessage
	{
		private final String _message;
		private final InetAddress _srcIp;

		public IncomingMessage(String message, InetAddress srcIp)
		{
			_message = message;
			_srcIp = srcIp;
		}

		public String getMessage()
		{
			return _message;
		}

		public InetAddress getSrcIp()
		{
			return _srcIp;
		}
	}
}
