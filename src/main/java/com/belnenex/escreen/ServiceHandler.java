/*
 * Runs the service's posted events on the handler's thread. These events stop the connection and
 * remove the pen overlay, post or cancel the two notifications, resend the finish message, top up
 * the command queue, and take a screenshot. Notification ids are string resource ids, and
 * RotateActivity and EVENT_REMOVE_NOTIFICATION use the same ids to cancel them.
 */
package com.belnenex.escreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zalletia.escreen.ScreenCap;
import com.belnenex.emediaprc.R;

class ServiceHandler extends Handler {
	final ScreenCapService service;

	ServiceHandler(ScreenCapService owner) {
		this.service = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ScreenCapService.EVENT_STOP_CAPTURE:
			if (ScreenCapService.sender != null) {
				ScreenCapService.sender.stop();
			}
			if (service.penWindow != null) {
				service.penWindow.removeFromWindow();
				// 窗口只能移除一次，停止和销毁都会发送此消息
				service.penWindow = null;
			}
			break;
		case ScreenCapService.EVENT_SHOW_NOTIFICATION:
			NotificationManager nm = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
			Intent intent = new Intent("com.belnenex.emediaprc.STOP_SCREENCAPSERVICE");
			// Tapping the ongoing notification broadcasts the stop action that the service's
			// stopReceiver listens for.
			PendingIntent p = PendingIntent.getBroadcast(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification n = new Notification.Builder(service.getApplicationContext()).setSmallIcon(R.drawable.escreen_icon).setTicker(service.getString(R.string.notification)).setWhen(System.currentTimeMillis())
					.setContentTitle(service.getString(R.string.escreen)).setContentText(service.getString(R.string.notification)).setContentIntent(p).build();
			// Assignment replaces all flags. An ongoing notification cannot be swiped away.
			n.flags = Notification.FLAG_ONGOING_EVENT;
			nm.notify(R.string.escreen, n);
			SharedPreferences prefs = service.getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean noShow = prefs.getBoolean("no_show_rotate", false);
			// The rotation reminder opens RotateActivity unless the user ticked its checkbox. Both
			// PendingIntents use request code 100, but one is a broadcast and one an activity, so
			// they do not replace each other.
			if (!noShow) {
				intent = new Intent(service, RotateActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				p = PendingIntent.getActivity(service.getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				n = new Notification.Builder(service.getApplicationContext()).setSmallIcon(R.drawable.escreen_icon).setTicker(service.getString(R.string.fix_rotate)).setWhen(System.currentTimeMillis())
						.setContentTitle(service.getString(R.string.escreen)).setContentText(service.getString(R.string.fix_rotate)).setContentIntent(p).build();
				nm.notify(R.string.fix_rotate, n);
			}
			break;
		case ScreenCapService.EVENT_REMOVE_NOTIFICATION:
			nm = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
			nm.cancel(R.string.escreen);
			nm.cancel(R.string.fix_rotate);
			break;
		case ScreenCapService.EVENT_SEND_FINISH:
			service.sendFinish();
			break;
		case ScreenCapService.EVENT_CHECK_COMMAND:
			// Adds command 0 only when nothing is pending, so repeated checks never stack up.
			if (service.commandQueue.isEmpty()) {
				service.commandQueue.offer(0);
			}
			break;
		case ScreenCapService.EVENT_SCREENSHOT:
			ScreenCap.ECloudCapScreen2File(null);
			break;
		default:
			break;
		}
	}
}
