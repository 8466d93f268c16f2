/*
 * Main screen: two entries open ShowImg with the picture address taken from the clicked view's tag
 * and the view's id name as the title, and a third entry starts DownloadappService.
 */
package com.soltedor.hechaung_img;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.Image1).setOnClickListener(showImg);
		findViewById(R.id.img_site).setOnClickListener(showImg);
		findViewById(R.id.download_app).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(MainActivity.this, DownloadappService.class));
			}
		});
	}

	// 打开图片页面,图片地址在按钮的tag里,标题是按钮的id名
	private View.OnClickListener showImg = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, ShowImg.class);
			intent.putExtra("image", (String) v.getTag());
			// getResourceEntryName gives the bare id name, so tapping Image1 sends the title
			// "Image1".
			intent.putExtra("image_title", getResources().getResourceEntryName(v.getId()));
			startActivity(intent);
		}
	};
}
