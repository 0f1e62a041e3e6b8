/*
 * Lets the user pick a gallery image and returns the text of a QR code found in it. onCreate binds
 * the views and calls loadImages, which asks MediaStore on a worker thread for JPEG and PNG
 * images, newest first. It records one TokenInfo per distinct parent folder and keeps the image
 * files of folders that pass isCaptureFolder. When the scan ends, the handler runs showImages on
 * the main thread, which builds the grid adapter and only then enables the folder menu. Tapping a
 * file decodes it; a hit returns the text under "code" with RESULT_OK and finishes, and a miss
 * shows a message dialog.
 */
package com.drarozo.authenticator.project;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.adapter.FileGridAdapter;
import com.drarozo.authenticator.control.DirPopupWindow;
import com.drarozo.authenticator.data.TokenInfo;
import com.drarozo.authenticator.scan.decode.QrDecoder;

import com.google.zxing.Result;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DiskImageSingleCacheActvity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds folder paths already handled during the scan. It is set to null when the scan ends, so
	 * it only exists while loadImages's worker thread runs.
	 */
	private HashSet<String> seenDirs = new HashSet<String>();// 防止重复扫描
	/**
	 * One TokenInfo per folder, with its fields reused: url is the folder path, secret is the path
	 * of the first image row seen for that folder, and digits is the number of matching files in
	 * it. This list feeds the folder popup.
	 */
	private List<TokenInfo> imageFolders = new ArrayList<TokenInfo>();// 保存图片集信息
	private FileGridAdapter adapter; // 图片列表适配器
	
	private Button backButton;// 返回按钮
	private TextView titleView;// 标题
	private GridView gridView;// 图片网格
	private Button menuButton;// 文件夹按钮
	private DirPopupWindow dirPopupWindow;// 图片集选择弹出框
	private int screenHeight;// 屏幕高度
	/**
	 * Summed over every scanned folder, including folders whose files never reach the grid.
	 */
	int totalImages = 0;// 图片总数
	/**
	 * Files shown in the grid: only files from capture folders. The worker thread fills it, and
	 * showImages reads it after the handler message.
	 */
	private List<File> images = new ArrayList<File>();

	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread's looper.
	 * Any message, whatever its what value, triggers showImages.
	 */
	private Handler handler = new Handler() { 
		public void handleMessage(Message msg) {
			showImages();
		}
	};

	/**
	 * If external storage is not mounted, the method shows a toast and returns. No message is
	 * sent, so the grid stays empty and the menu button never gets its listener.
	 */
	private void loadImages() {
		// 判断SD卡是否可用
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断是否已经挂载
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// 耗时的操作，扫描图片，要放在子线程中执行
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver resolver = getContentResolver();
				// 只查询jpeg和png的图片
				Cursor cursor = resolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED
						+ " DESC");
				// The rows are sorted by DATE_MODIFIED descending, so the first row seen for a
				// folder is its newest image, and that path goes into secret.
				while (cursor.moveToNext()) {
					// 获取图片的路径
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();
					if (parentFile == null) {
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();
					// 利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）
					if (seenDirs.contains(dirPath)) {
						continue;
					} else {
						seenDirs.add(dirPath);
				}
					// 扫描该父路径下的所有图片
					
					TokenInfo folder = new TokenInfo();
					folder.setUrl(dirPath);// 文件夹路径
					folder.setSecret(path);// 文件名
					File[] imagefiles = null;
					// A null from list() means the folder cannot be listed, so it is skipped. It
					// is already in seenDirs, so later rows from that folder skip it too.
					if(parentFile.list() == null)
						continue;
						
					// The extension test is case-sensitive. A file named "IMG.JPG" is left out
					// here even though the MIME query matched it as image/jpeg.
					imagefiles = parentFile.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
								return true;
							return false;
						}
					});
					int picSize = imagefiles.length;
					totalImages += picSize;
			
					folder.setDigits(picSize);// 文件夹图片数量
					imageFolders.add(folder);
					// The test is a substring match on the path, so a path ending in DCIM/Camera
					// qualifies. Every folder still goes into imageFolders for the popup; only
					// these folders feed the grid.
					if(isCaptureFolder(parentFile.getAbsolutePath()) == 1){//只收录截图、相机和微信目录
						//将图片文件加入图片列表集中		
						images.addAll(Arrays.asList(imagefiles));
					}
				}
				cursor.close();
				// 扫描完成，辅助的HashSet也就可以释放内存了
				seenDirs = null;
				// Sent after the cursor is closed and both lists are filled. The message value is
				// ignored by the handler.
				handler.sendEmptyMessage(0x110);
			}
		}).start();

	}
	/**
	 * Returns 1 when the path contains any of the four fragments, otherwise 0.
	 */
	private int isCaptureFolder(String filePath){
		 		 
		 if(filePath.contains("DCIM/Screenshots") || filePath.contains("DCIM/Camera") || filePath.contains("MicroMsg/WeiXin") || filePath.contains("MicroMsg/Pictures")){
			 return 1;
		 }
		 return 0;
	 }

	/**
	 * 读取屏幕高度并设置按钮监听
	 */
	private void initViews() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenHeight = outMetrics.heightPixels;
		backButton.setOnClickListener(this);
	}

	/**
	 * 显示文件夹
	 */
	private void showDirPopup() {
		// The popup is built on first open and then reused. Its folder list is set only here, so
		// later changes to imageFolders are not shown. Its height is 3/5 of the screen, e.g. 1920
		// px gives 1152 px.
		if (dirPopupWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.imagegrid_select_dirlist, null);
			dirPopupWindow = new DirPopupWindow(DiskImageSingleCacheActvity.this, contentView, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight * 3 / 5);
			// 设置数据源
			if (imageFolders != null && imageFolders.size() > 0)
				dirPopupWindow.setDirectories(imageFolders);
			
			dirPopupWindow.setOnDirectorySelectedListener(new DirPopupWindow.OnDirectorySelectedListener() {
				
				@Override
				public void onImagesSelected(List<File> files) {

					// Replaces the grid contents with the files of the chosen folder.
					adapter.updateFiles(files);  //adapter更新图片
				}

				@Override
				public void onDirectorySelected(String dirName) {
					menuButton.setText(dirName);
				}
			});
		}
		dirPopupWindow.showAtAnchor();
	}

	/**
	 * 显示图片列表
	 */
	public void showImages() {

		// 设置Grid列表的适配器
		adapter = new FileGridAdapter(this.getApplicationContext(), images);
		gridView.setAdapter(adapter);
		// The folder menu opens only once the scan has finished, so the popup gets every folder
		// and the grid adapter exists when a folder is picked.
		menuButton.setOnClickListener(this);

		adapter.setOnFileClickListener(new FileGridAdapter.OnFileClickListener() {
			@Override
            public void onFileClick(String filePath) {   
				 
				File f=new File(filePath);
	 			// If the file no longer exists, the tap does nothing and shows no message.
	 			if(f.exists() && new File(f.getPath()).exists()){
	 				
		 			// Decodes the image at this path; a null result means no QR code was found.
		 			Result qrResult = QrDecoder.decode(f.getPath());
		 			if(qrResult!=null){					
		 				Intent intent = new Intent(); 
		 				// The caller reads the decoded text from the "code" extra of the result
		 				// intent.
		 				intent.putExtra("code", qrResult.getText()); 
		 				DiskImageSingleCacheActvity.this.setResult(RESULT_OK, intent);		    
		 				DiskImageSingleCacheActvity.this.finish(); 
		 			}
		 			else
		 				showMessageDialog("提示:", "未能识别二维码图片");
	 			} 
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.global_app_btn_back:
			finish();
			break;
		case R.id.photo_selector_btn_memu:
			showDirPopup();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagegrid_photo_selector);
		backButton = findViewById(R.id.global_app_btn_back);
		titleView = findViewById(R.id.global_app_tv_title);
		titleView.setText("选择图片");
		gridView = findViewById(R.id.photo_selector_gv_gridlist);
		menuButton = findViewById(R.id.photo_selector_btn_memu);
		initViews();
		loadImages();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
