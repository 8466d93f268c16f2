/*
 * Downloads an APK to external storage while showing its progress in a notification.
 * onStartCommand builds the notification and a CustomHandler on the main thread, then queues the
 * transfer on a single-thread executor. The worker never touches the notification itself; it sends
 * messages instead: what 0 for progress, 1 for failure, 2 for done. The handler redraws the shared
 * RemoteViews and stops the service on 1 or 2. download_percent, tempFile and cancelUpdate are
 * fields shared between the worker thread and that handler.
 */
package com.soltedor.hechaung_img;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 间接升级
 *
 */
public class DownloadappService extends Service {

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Every notify and cancel call uses this id, so each update replaces the same notification
	 * instead of adding a new one.
	 */
	private final int NOTIFICATION_ID = 0;

	private RemoteViews mContentView;
	private CustomRunnable mRunnable;
	private CustomHandler mHandler;

	private File tempFile = null;
	private String apkName;

	/**
	 * When true, the loop stops after its next read, and the partial file is deleted instead of
	 * completion being reported.
	 */
	private boolean cancelUpdate = false;
	/**
	 * Last percent reported. The worker writes it and the handler reads it when redrawing; it also
	 * throttles updates to steps of at least 5.
	 */
	private int download_percent = 0;

	/**
	 * A single thread, so a second onStartCommand queues its download behind the first instead of
	 * running both at once.
	 */
	ExecutorService threadPool = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		mContext = this;
		
		String downloadUrl = "http://downloads.example/app/hechuang_android_00.00.0003_0001_85666_0.apk";
		// Provisional path only. Once the connection opens, the worker replaces tempFile with a
		// name taken from the URL.
		tempFile = new File(Environment.getExternalStorageDirectory(),
				"/HECHUANG/apk/合创商城");
		apkName = "合创商城";

		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);// 获得通知管理对象
		mNotification = new Notification.Builder(DownloadappService.this)
		.setSmallIcon(android.R.drawable.stat_sys_download).setNumber(1).getNotification();
		mContentView = new RemoteViews(getPackageName(),
				R.layout.server_layout);
		mContentView.setTextViewText(R.id.download_title, apkName);
		mContentView.setTextViewText(R.id.tvProcess, "已下载"
				+ download_percent + "%");
		mContentView.setProgressBar(R.id.pbDownload, 100, download_percent,
				false);
		mNotification.contentView = mContentView;
		mNotification.flags |= Notification.FLAG_NO_CLEAR; // 设置flag, 使此通知不能被清除
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

		mHandler = new CustomHandler(DownloadappService.this);
		mHandler.setMessageWork(new CustomHandler.MessageWork() {

			@Override
			public void handler(Message msg) {
				// Case 0 redraws from the download_percent field; the percent carried in msg.obj
				// is not read.
				switch (msg.what) {
				case 0:
					mContentView.setTextViewText(R.id.download_title, apkName);
					mContentView.setTextViewText(R.id.tvProcess, "已下载"
							+ download_percent + "%");
					mContentView.setProgressBar(R.id.pbDownload, 100,
							download_percent, false);
					mNotification.contentView = mContentView;
					mNotificationManager.notify(NOTIFICATION_ID,
							mNotification);
					break;
				// Sent by the worker's catch block. It removes the notification and stops the
				// service.
				case 1:
					mNotificationManager.cancel(NOTIFICATION_ID);
					stopSelf();
					break;
				// On completion, tapping the notification launches the install intent for
				// tempFile, and the notification is removed when tapped. The service stops while
				// the notification stays visible.
				case 2:
					mContentView.setTextViewText(R.id.download_title, apkName);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							mContext, 0,
							IntentUtils.getInstallAPKIntent(tempFile), 0);
					// 定义notification中点击后的操作
					mContentView.setTextViewText(R.id.tvProcess, "下载完成,点击打开安装");
					mNotification.contentView = mContentView;
					mNotification.contentIntent = pendingIntent;
					mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // 加强效果,当用户点击后
																			// notify cancel
																			// 掉
					mNotification.defaults = Notification.DEFAULT_ALL; // 铃声 ,
																		// 震动
																		// , 灯光
																		// 默认以上三种效果都打开
					mNotificationManager.notify(NOTIFICATION_ID,
							mNotification);

					stopSelf();
					break;

				}
			}
		});

		// This first message shows 0% through the same path that later progress uses, before the
		// download is queued.
		Message message = mHandler.obtainMessage();
		message.what = 0;
		mHandler.sendMessage(message);
		downLoadFile(downloadUrl);

		return super.onStartCommand(intent, flags, startId);
	}

	private void downLoadFile(final String downloadUrl) {
		// A null or empty URL queues nothing, so the 0% notification stays up and the service
		// keeps running.
		if (downloadUrl == null || downloadUrl.equals(""))
			return;
		mRunnable = new CustomRunnable(DownloadappService.this);
		mRunnable.setWork(new CustomRunnable.Work() {

			@Override
			public void work() {
				try {

					URL url = new URL(downloadUrl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();

					InputStream is = conn.getInputStream();

					if (is != null) {
						File rootFile = new File(
								Environment.getExternalStorageDirectory(),
								"/HECHUANG/apk/");

						// 判断文件目录是否存在
						if (!rootFile.exists() && !rootFile.isDirectory()) {
							rootFile.mkdirs();
						}

						// Names the file after the last path segment of the URL. For example, a
						// URL ending in /a/b.apk gives /HECHUANG/apk/b.apk on external storage.
						tempFile = new File(
								Environment.getExternalStorageDirectory(),
								"/HECHUANG/apk/"
										+ downloadUrl
												.substring(downloadUrl
														.lastIndexOf("/") + 1));

						// 判断文件是否存在
						if (tempFile.exists()) {
							// An older copy is deleted so that writing starts from an empty file.
							tempFile.delete();
						}

						// 创建临时文件
						tempFile.createNewFile();

						// 文件流
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fs = new FileOutputStream(tempFile);
						BufferedOutputStream bs = new BufferedOutputStream(fs);

						// 已读取的总字节数
						long count = 0;
						int readCount = 0;
						byte buffer[] = new byte[1024];
						while ((readCount = bis.read(buffer)) != -1) {

							if (cancelUpdate) {
								break;
							}

							// 读进buffered的缓冲区，从bufferedinputstream流中读入来自url的数据
							bs.write(buffer, 0, readCount);
							count += readCount;

							// Example: 51200 of 1024000 bytes gives 5. With download_percent at 0,
							// the difference of 5 posts a message and raises download_percent to
							// 5, while 4% would post nothing. At most about 20 progress messages
							// are sent per download.
							int percent = (int) (((double) count / length) * 100);
							int progress = percent - download_percent;

							if (progress >= 5) {
								download_percent = percent;
								// 获得数据
								Message message = mHandler
										.obtainMessage(0, percent);

								// 发送数据
								mHandler.sendMessage(message);
							}
						}

						bs.flush();

						fs.flush();

						// All four streams are closed together through StreamUtils.closeAll once
						// the copy loop has ended.
						ArrayList<Closeable> nStreams = new ArrayList<Closeable>();
						nStreams.add(bs);
						nStreams.add(fs);
						nStreams.add(is);
						nStreams.add(bis);
						StreamUtils.closeAll(nStreams);
					}

					// Completion is reported only when not cancelled; a cancelled download removes
					// its partial file instead.
					if (!cancelUpdate) {
						Message message = mHandler.obtainMessage(2, tempFile);
						mHandler.sendMessage(message);
					} else {
						tempFile.delete();
					}
				} catch (Exception e) {
					// 下载失败: 删掉不完整的文件,撤下通知并停止服务
					tempFile.delete();
					mHandler.sendEmptyMessage(1);
				}
			}

		});
		threadPool.execute(mRunnable);
	}

	@Override
	public void onDestroy() {
		// Stops the executor from accepting new work; a download that is already running
		// continues.
		threadPool.shutdown();
		super.onDestroy();
	}

}
