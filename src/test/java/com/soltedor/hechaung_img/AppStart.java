/*
 * Drives the whole app under Robolectric as a scripted session rather than as a check. It launches
 * the manifest's launcher activity, then alternates between running the main looper for four real
 * seconds and tapping the next control named in the tap property. activities acts as a back stack
 * whose last entry is the screen being tapped, and services holds started services until they stop
 * themselves; run() is the only place either list is pruned. After each step, screen() prints the
 * top layout, the latest toast, every notification and the files saved under HECHUANG.
 */
package com.soltedor.hechaung_img;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * 应用在这里的启动方式: Robolectric做宿主,从清单里的MAIN/LAUNCHER activity开始,
 * 主线程looper随真实时间运行,应用启动的activity和service都照样创建,
 * 每一步后打印屏幕,再依次点击 -Dtap=a,b,... 给出id名的控件 (back 为返回键).
 * mvn -q test -Dtest=AppStart -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dtap=Image1,showimg_button
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private Application app;
	private Resources res;
	/**
	 * Back stack of live activities, newest last; run() drops the ones that are finishing.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Started services, kept until they call stopSelf, after which run() destroys them.
	 */
	private List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		res = app.getResources();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		screen();
		run();
		// An unset property gives an empty string, and split turns it into one empty name, which
		// the isEmpty check skips; taps are also skipped once every activity has finished.
		for (String name : System.getProperty("tap", "").split(",")) {
			if (name.isEmpty() || activities.isEmpty())
				continue;
			System.out.println("== tap " + name);
			Activity current = activities.get(activities.size() - 1);
			// The lookup runs before the back check, so back still works even though no view has
			// that id name.
			View view = current.findViewById(res.getIdentifier(name, "id", app.getPackageName()));
			if (name.equals("back"))
				current.onBackPressed();
			else if (view == null)
				System.out.println("no view " + name + " on this screen");
			else
				view.performClick();
			// Each tap is followed by a full run, so the activities or services it starts are
			// created and the resulting screen is printed.
			run();
		}
	}

	private void open(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		// setup carries the activity through create, start and resume, so its layout exists before
		// the next tap or print.
		activities.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get());
	}

	// 主线程looper跑4秒真实时间,其间创建应用启动的activity和service
	private void run() throws Exception {
		ShadowApplication shadow = shadowOf(app);
		// This is real time, not looper time: background threads such as downloads need wall-clock
		// time to finish before the loop stops.
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Activities opened here go on top of the stack, so a screen the app launches becomes
			// the one the next tap targets.
			while ((intent = shadow.getNextStartedActivity()) != null)
				open(intent);
			while ((intent = shadow.getNextStartedService()) != null) {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				// startCommand(0, 1) delivers the intent with no flags and start id 1.
				services.add(Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1));
			}
			// Walking backwards keeps the indices of the unvisited entries valid while entries are
			// removed.
			for (int i = activities.size() - 1; i >= 0; i--)
				if (activities.get(i).isFinishing())
					activities.remove(i);
			for (int i = services.size() - 1; i >= 0; i--)
				if (shadowOf(services.get(i).get()).isStoppedBySelf()) {
					System.out.println(services.get(i).get().getClass().getSimpleName() + " stopped itself");
					// destroy runs the service's onDestroy once the service has asked to stop.
					services.remove(i).destroy();
				}
			// The 50 ms pause lets worker threads post their results to the main looper before the
			// next idle.
			Thread.sleep(50);
		}
		screen();
	}

	// 打印当前屏幕、最新的toast、通知和保存的文件
	private void screen() {
		if (activities.isEmpty())
			System.out.println("-- no screen: the app is closed");
		else {
			Activity current = activities.get(activities.size() - 1);
			System.out.println("-- screen " + current.getClass().getSimpleName());
			// android.R.id.content is the frame that holds the layout set by setContentView.
			print(current.findViewById(android.R.id.content), "  ");
		}
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("  notification" + (n.contentIntent != null ? ", tap: " + shadowOf(n.contentIntent).getSavedIntent() : ""));
			// apply inflates the notification's RemoteViews into a real view tree, so its text and
			// progress can be printed.
			print(n.contentView.apply(app, null), "    ");
		}
		// A missing HECHUANG folder prints nothing, since print(File) reports only existing files.
		print(new File(Environment.getExternalStorageDirectory(), "HECHUANG"));
	}

	private void print(View view, String indent) {
		// Views without an id have an id that is not positive, so they are printed without a name.
		String name = view.getId() > 0 ? res.getResourceEntryName(view.getId()) + ": " : "";
		// Buttons are TextViews, so their labels print here too; the ImageView branch reports the
		// drawable's class and intrinsic size instead.
		if (view instanceof TextView)
			System.out.println(indent + name + ((TextView) view).getText());
		else if (view instanceof ProgressBar)
			System.out.println(indent + name + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
		else if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			System.out.println(indent + name + (d == null ? "no picture" : d.getClass().getSimpleName() + " " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight()));
		}
		// Children print at the same indent, which gives a flat list of the tree in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}

	private void print(File file) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				print(child);
		else if (file.exists())
			System.out.println("  file: " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
	}
}
