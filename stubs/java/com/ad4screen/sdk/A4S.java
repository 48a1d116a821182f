// Stand-in for the Accengage SDK (no registry serves it): one in-memory inbox per process. Messages come in
// through addMessage; getInbox hands out a snapshot and updateMessages keeps the snapshot's read and
// archived flags. Callbacks are answered at once on the calling thread.
package com.ad4screen.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public final class A4S {
	public interface Callback<T> {
		void onResult(T result);

		void onError(int errorCode, String errorMessage);
	}

	public interface MessageCallback {
		void onResult(Message message, int completeInboxCount);

		void onError(int errorCode, String errorMessage);
	}

	private static A4S instance;
	private final List<Message> messages = new ArrayList<>();
	private final Bundle deviceInfo = new Bundle();

	private A4S() {
	}

	public static synchronized A4S get(Context context) {
		if (instance == null) {
			instance = new A4S();
		}
		return instance;
	}

	/** True in the SDK's own service process (the app's process name + ":A4SService"). */
	public static boolean isInA4SProcess(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid()) {
					return process.processName.endsWith(":A4SService");
				}
			}
		}
		return false;
	}

	/** Puts a message into the inbox, as a push from the Accengage server would. */
	public synchronized void addMessage(Message message) {
		message.id = messages.size();
		messages.add(message);
	}

	public void getInbox(Callback<Inbox> callback) {
		List<Message> snapshot = new ArrayList<>();
		synchronized (this) {
			for (Message message : messages) {
				snapshot.add(new Message(message));
			}
		}
		callback.onResult(new Inbox(snapshot));
	}

	public synchronized void updateMessages(Inbox inbox) {
		for (Message m : inbox.messages) {
			if (m.id >= 0 && m.id < messages.size()) {
				messages.get(m.id).setRead(m.isRead());
				messages.get(m.id).setArchived(m.isArchived());
			}
		}
	}

	/** Keeps the device profile the app sends (the Accengage server would store it). */
	public synchronized void updateDeviceInfo(Bundle info) {
		deviceInfo.putAll(info);
	}
}
