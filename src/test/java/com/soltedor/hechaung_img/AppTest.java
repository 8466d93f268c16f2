/*
 * Checks the app's main flows under Robolectric against the local DownloadServer, which the app
 * reaches through the http.proxyHost and http.proxyPort properties set before each test. Each test
 * builds the activities or services itself from the intents the app records. waitFor lets the main
 * looper run in real time, so background downloads and saves can post their results. Before each
 * test the fake external storage under target/sdcard is wiped and recreated, so files saved by one
 * test never satisfy another.
 */
package com.soltedor.hechaung_img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	// 外部存储固定在一处: ShowImg 在类加载时就记下了它的路径
	private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	private static HttpServer server;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the server bind any free port; setUp reads the real port from the server's
		// address.
		server = DownloadServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's HTTP requests go through this proxy, so any host it names is answered by the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		if (SDCARD.exists())
			Files.walk(SDCARD.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
	}

	@Test
	public void splashOpensMainScreenAndFinishes() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
		controller.pause().stop(); // 三秒内离开欢迎页,不应再被拉回前台
		// 3.5 seconds is longer than the splash delay, so a timer that kept running while the
		// activity was stopped would have started an activity by now.
		Thread.sleep(3500);
		assertNull(shadowOf(app).getNextStartedActivity());
		controller.restart().resume(); // 回来后重新计时
		// waitFor gives up after five seconds without failing, so the assertion after it is what
		// fails the test.
		waitFor(() -> controller.get().isFinishing());
		assertTrue(controller.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainScreenEntriesOpenPicturesAndStartDownload() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each entry pairs a view id name with the URL string the click must carry, since
		// MainActivity reads the URL from the tag and the title from the id name.
		String[][] entries = { { "Image1", main.getString(R.string.image1_url) }, { "img_site", main.getString(R.string.img_site_url) } };
		for (String[] entry : entries) {
			main.findViewById(main.getResources().getIdentifier(entry[0], "id", main.getPackageName())).performClick();
			// getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
			// only the intent from its own click.
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowImg.class.getName(), intent.getComponent().getClassName());
			assertEquals(entry[1], intent.getStringExtra("image"));
			assertEquals(entry[0], intent.getStringExtra("image_title"));
		}
		main.findViewById(R.id.download_app).performClick();
		assertEquals(DownloadappService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void showImgShowsDownloadedPicture() throws Exception {
		ImageView image = openPicture(R.id.Image1).findViewById(R.id.showimg_imageView);
		waitFor(() -> image.getDrawable() != null);
		// The expected size is that of the picture served for Image1, which shows the bitmap was
		// decoded rather than left empty.
		assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void savingWritesJpegUnderEntrysName() throws Exception {
		int[] entries = { R.id.Image1, R.id.img_site };
		// names[i] is the file expected for entries[i].
		String[] names = { "HC_diyishichang.jpg", "HC_diershichang.jpg" };
		for (int i = 0; i < entries.length; i++) {
			ShowImg show = openPicture(entries[i]);
			ImageView image = show.findViewById(R.id.showimg_imageView);
			waitFor(() -> image.getDrawable() != null);
			// Counting toasts before the click lets the wait detect the new toast even when an
			// earlier toast has the same text.
			int toasts = ShadowToast.shownToastCount();
			show.findViewById(R.id.showimg_button).performClick();
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("图片保存成功！已保存在/HECHUANG/目录下", ShadowToast.getTextOfLatestToast());
			byte[] jpeg = Files.readAllBytes(new File(SDCARD, "HECHUANG/" + names[i]).toPath());
			// A JPEG file starts with the bytes FF D8, so this checks the saved format and not
			// just that a file exists.
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
		}
	}

	@Test
	public void updateDownloadSavesApkAndOffersInstall() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.download_app).performClick();
		ServiceController<DownloadappService> service = Robolectric.buildService(DownloadappService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		String name = "hechuang_android_00.00.0003_0001_85666_0.apk";
		File apk = new File(SDCARD, "HECHUANG/apk/" + name);
		// The saved APK must match, byte for byte, the file that the local server sends from
		// stubs/app/.
		assertArrayEquals(Files.readAllBytes(new File("stubs/app/" + name).toPath()), Files.readAllBytes(apk.toPath()));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 0 must carry an intent with the same action, data and type that
		// IntentUtils.getInstallAPKIntent builds for the saved file.
		Notification notification = shadowOf(manager).getNotification(0);
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		TextView process = notification.contentView.apply(app, null).findViewById(R.id.tvProcess);
		assertEquals("下载完成,点击打开安装", process.getText());
	}

	@Test
	public void unreachableServerAndSavingWithNoPictureOrDownload() throws Exception {
		// Binding a free port and closing it at once leaves a port that nothing listens on, so
		// every request through the proxy fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		ShowImg show = openPicture(R.id.Image1);
		// The failed picture download must show up as a toast rather than a crash.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("无法链接网络！", ShadowToast.getTextOfLatestToast());
		show.findViewById(R.id.showimg_button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存失败！"));
		// With no picture loaded, saving must fail and leave no file behind.
		assertFalse(new File(SDCARD, "HECHUANG/HC_diyishichang.jpg").exists());
		DownloadappService service = Robolectric.buildService(DownloadappService.class).create().get();
		service.onStartCommand(null, Service.START_FLAG_RETRY, 1); // 系统重启服务时intent为null
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A service that gives up on a null intent must post no notification.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	// 像用户一样点击主界面的入口,再按应用发出的intent打开ShowImg
	private ShowImg openPicture(int entry) {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(entry).performClick();
		// The activity is built from the intent MainActivity recorded, so its extras are exactly
		// what a real tap sends.
		return Robolectric.buildActivity(ShowImg.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	// 主线程looper随真实时间运行,直到条件成立,最多5秒
	private void waitFor(BooleanSupplier done) throws Exception {
		// The loop runs at most 100 rounds of 50 ms, about five seconds. Each round sleeps first
		// so other threads can post, then runs whatever has reached the main looper.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
