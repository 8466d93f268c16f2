/*
 * Shows a network image and can save it as a JPEG. onCreate reads the URL and a title from the
 * intent and starts connectNet on a new thread. That thread fetches the image into mBitmap and
 * signals connectHandler to display it on the main thread. The save button opens a progress dialog
 * and runs saveFileRunnable on another thread, which writes mBitmap under ALBUM_PATH. It then
 * reports through messageHandler, which dismisses the dialog and shows a toast. mBitmap, mFileName
 * and mSaveMessage are fields shared between these threads and handlers.
 */
package com.soltedor.hechaung_img;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShowImg extends Activity {

	private static final String TAG = "IcsTestActivity";
	/**
	 * Evaluated once, when the class loads. It ends with a slash, so file names can be appended
	 * directly.
	 */
	private static final String ALBUM_PATH = Environment  
			.getExternalStorageDirectory() + "/HECHUANG/";  
	private Button mBtnSave;

	private ImageView mImageView;

	private Bitmap mBitmap;

	private ProgressDialog mSaveDialog = null;
	private String mSaveMessage;
	/**
	 * Default save name, replaced in connectNet for the two known titles.
	 */
	private String mFileName = "test.jpg";
	private String imagePath =null;
	private String id="";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showimg);
        
        Intent intent = this.getIntent();
		// If the image_title extra is missing, id is null, and the id.equals call in connectNet
		// throws. Its catch turns that into the network-error toast.
		imagePath = intent.getStringExtra("image");
		id = intent.getStringExtra("image_title");

		mImageView = (ImageView) this.findViewById(R.id.showimg_imageView);
		mBtnSave = (Button) this.findViewById(R.id.showimg_button);

		new Thread(connectNet).start();
		
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSaveDialog = ProgressDialog.show(ShowImg.this, "保存图片",
						"图片正在保存中，请稍等...", true);
				// The save can start before connectNet finishes. In that case saveFile throws on a
				// null bitmap and the failure message is shown.
				new Thread(saveFileRunnable).start();
			}
		});
		
		
    }
    
    
  //加载图片的线程
  		private Runnable connectNet = new Runnable() {
  			public void run() {

  				try {
  					String filePath = imagePath;
  					// The title picks the saved file name; any other title keeps test.jpg.
  					if(id.equals("Image1")){
  						mFileName = "HC_diyishichang.jpg";
  					}else if(id.equals("img_site")){
  						mFileName = "HC_diershichang.jpg";
  					}
  					byte[] data = getImage(filePath); // 取得图片
  					if (data != null) {
  						mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length); // 解析图片
  					}else{
  						// Toast只能在主线程中显示
  						runOnUiThread(new Runnable() {
  							public void run() {
  								Toast.makeText(ShowImg.this, "Image error!", Toast.LENGTH_SHORT).show();
  							}
  						});
  					}
  					// The image is requested a second time as a stream. This decode replaces
  					// mBitmap, so this result is the one displayed and saved.
  					InputStream stream = getImageStream(filePath); // 取得图片输入流
  					mBitmap = BitmapFactory.decodeStream(stream);
  					if (stream != null) {
  						stream.close();
  					}
  					// 发送消息，通知handler在主线程中更新UI
  					connectHandler.sendEmptyMessage(0);
  					Log.d(TAG, "set image ...");
  				} catch (Exception e) {
  					runOnUiThread(new Runnable() {
  						public void run() {
  							Toast.makeText(ShowImg.this, "无法链接网络！", Toast.LENGTH_SHORT).show();
  						}
  					});
  					e.printStackTrace();
  				}
  			}

  		};
  		private Handler connectHandler = new Handler() {
  			@Override
  			public void handleMessage(Message msg) {
  				Log.d(TAG, "display image");
  				// Leaves the view unchanged when no bitmap was decoded.
  				if (mBitmap != null) {
  					mImageView.setImageBitmap(mBitmap);
  				}
  			}
  		};
  		/**
  		 * 图片保存线程及其Handler
  		 */
  		private Runnable saveFileRunnable = new Runnable() {
  			public void run() {
  				try {
  					saveFile(mBitmap, mFileName);
  					mSaveMessage = "图片保存成功！";
  				} catch (IOException e) {
  					mSaveMessage = "图片保存失败！";
  					e.printStackTrace();
  				}
  				// Posts one message after either success or an IOException, so the dialog opened
  				// by the click gets dismissed and the stored message is shown.
  				messageHandler.sendMessage(messageHandler.obtainMessage());
  			}
  		};
  		private Handler messageHandler = new Handler() {
  			@Override
  			public void handleMessage(Message msg) {
  				mSaveDialog.dismiss();
  				Log.d(TAG, mSaveMessage);
  				Toast.makeText(ShowImg.this, mSaveMessage + "已保存在/HECHUANG/目录下", Toast.LENGTH_SHORT).show();
  			}
  		};

		/**
		 * 请求数据并返回字节流
		 * 
		 * @param path
		 * @return
		 * @throws Exception
		 */
		public byte[] getImage(String path) throws Exception {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited, to 5000 ms.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			InputStream inStream = conn.getInputStream();
			// The stream is opened before the status check. A non-200 response that does not throw
			// gives null, which connectNet reports as an image error.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return readStream(inStream);
			}
			return null;
		}

		/**
		 * 请求数据并返回输入流
		 * 
		 * @param path
		 * @return
		 * @throws Exception
		 */
		public InputStream getImageStream(String path) throws Exception {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
			return null;
		}

		/**
		 * 读字节流的工具
		 * 
		 * @param inStream
		 * @return
		 * @throws Exception
		 */
		public static byte[] readStream(InputStream inStream) throws Exception {
			// Reads to end of stream in 1024-byte chunks and closes the input, so callers must not
			// reuse it. An empty stream gives an empty array.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			return outStream.toByteArray();
		}

		/**
		 * 保存文件
		 * 
		 * @param bm
		 * @param fileName
		 * @throws IOException
		 */
		public void saveFile(Bitmap bm, String fileName) throws IOException {  
	        // 图片尚未加载成功时无法保存
	        if (bm == null) {
	            throw new IOException("No image to save");
	        }
	        File dirFile = new File(ALBUM_PATH);  
	        Log.i("路径", ALBUM_PATH);
	        if (!dirFile.exists()) {  
	            // mkdir creates only the last level of the path; ALBUM_PATH is one level below the
	            // external storage root.
	            dirFile.mkdir();  
	        }  
	        File myCaptureFile = new File(ALBUM_PATH + fileName);  
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(  
	                myCaptureFile));  
	        // Writes JPEG at quality 80. An existing file with the same name is overwritten.
	        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
	        bos.flush();  
	        bos.close();  
	    }  

}
