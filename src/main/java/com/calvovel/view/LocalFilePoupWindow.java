/*
 * Shows a popup file browser, starting at the SD card, that lists directories and jpg/png files
 * and lets the user pick one image for the paint activity. bindListData rebuilds the list for a
 * folder through buildListForSimpleAdapter and installs ListClick, which moves to the root, the
 * parent or a child folder by updating filePath. Picking an image copies it into roomPath under a
 * time-stamped name. A copy over 200 KB is refused; otherwise its path goes to
 * RealTimeAnswerPADPaintActivity.cameraPath and the popup closes.
 */
package com.calvovel.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.dalnebex.answeronline.android.utils.UIUtilities;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * ClassName: LocalFilePoupWindow
 *
 *  图片API
 */
public class LocalFilePoupWindow extends PopupWindow{
	private Context context;
	
	/**
	 *   the initial path and the target path selected by user.
	 */
	private String filePath = FileUtils.getSDPATH();
	
	/**
	 *   the entries shown in the file list.
	 */
	
	private List<Map<String, Object>> listMap;
	private RealTimeAnswerPADPaintActivity.ClickListener listener;
	private String roomPath;

	/**
	 * Browsing starts at the SD card (FileUtils.getSDPATH()), the initial value of filePath.
	 */
	public LocalFilePoupWindow(View contentView,Context context, int activityWidth, int activityHeight, RealTimeAnswerPADPaintActivity.ClickListener clickListener, String roomPath) {
		
		super(contentView,activityWidth,activityHeight);
		this.context=context;
		this.listener = clickListener;
		this.roomPath = roomPath;
		LocalFilePoupWindow localFilePoupWindow=this;
		initKnow(localFilePoupWindow);
		
	}
	
	private void initKnow(final LocalFilePoupWindow localFilePoupWindow) {
		localFilePoupWindow.setFocusable(true);
		
		//初始化列表
		mobileList = (ListView) localFilePoupWindow.getContentView().findViewById(R.id.local_file_List);
		bindListData(filePath,localFilePoupWindow);
		// Consumes the touch by returning true. Besides dismissing the popup, it clears the
		// activity's clickAgainFileFlag and restores menu_5 on its localView.
		localFilePoupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				localFilePoupWindow.setFocusable(true);
				localFilePoupWindow.dismiss();
				RealTimeAnswerPADPaintActivity.clickAgainFileFlag = false;
				RealTimeAnswerPADPaintActivity.localView.setBackgroundResource(R.drawable.menu_5);
				return true;
			}
		});
	}
	
	/**
	 * Returns the text from the last dot on, dot included, so "a.b.PNG" gives ".PNG". A name
	 * without a dot, or ending in a dot, comes back unchanged.
	 */
	private String getExtensionName(String extensionName) {
		if ((extensionName != null) && (extensionName.length() > 0)) {
			int dot = extensionName.lastIndexOf('.');
			if ((dot >-1) && (dot < (extensionName.length() - 1))) {
				extensionName = extensionName.substring(dot);
			}
		}
		return extensionName;

	}
	
	/**
	 * Keeps directories and files ending in .jpg, .png, .JPG or .PNG; mixed case such as .Jpg is
	 * left out.
	 */
	private FileFilter filter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			String name = file.getName();
			return (file.isDirectory() || name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".JPG") || name.endsWith(".PNG"))
			? true
			:false;
		}
		
	};
	
	/**
	 * Moves filePath to its parent and lists it again. At the file system root getParentFile is
	 * null, so a toast is shown and filePath stays where it is.
	 */
	private void gotoParent(LocalFilePoupWindow localFilePoupWindow) {
		File file = new File(filePath);
		File pFile = file.getParentFile();
		if (pFile != null) {
			filePath = pFile.getAbsolutePath();
			bindListData(filePath,localFilePoupWindow);
		} else {
			UIUtilities.showToast(context, "已经是根目录");
		}
	}
	
	/**
	 * The first two rows are always the fixed root and parent entries, so ListClick treats
	 * positions 0 and 1 as navigation and positions from 2 on as listed files. Their "path" value
	 * is label text for the desc view. If listFiles returns null, only those two rows appear, and
	 * listed files keep listFiles order.
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter(String path) {  
		File currentRoot = new File(path);
		File[] files = currentRoot.listFiles(filter);
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		Map<String,Object> root = new HashMap<String, Object>();
		root.put("name", "/");
		root.put("img",R.drawable.file_root);
		root.put("path", "返回根目录");
		list.add(root);  

		Map<String,Object> pmap = new HashMap<String, Object>();
		pmap.put("name", "..");
		pmap.put("img",R.drawable.file_paranet);
		pmap.put("path", "返回父节点");
		list.add(pmap);
		
		if(files != null){                                                
			for(File file : files){
				Map<String,Object> map = new HashMap<String, Object>();
				if(file.isDirectory()){
					map.put("img", R.drawable.directory);
				}else{
					map.put("img", R.drawable.file_doc);
				}
				map.put("name", file.getName());
				map.put("path", file.getPath());
				list.add(map);         
			}
			return list;
		}
		return list;
	}  
	private	ListView mobileList = null;	
	private void bindListData(String path,LocalFilePoupWindow localFilePoupWindow) {
		listMap = buildListForSimpleAdapter(path);
		// Keys name, img and path fill the row's name, img and desc views in that order.
		SimpleAdapter sa = new SimpleAdapter(context, listMap,R.layout.file_row,new String[]{ "name", "img" ,"path" }, new int[]{ R.id.name, R.id.img, R.id.desc });
		mobileList.setAdapter(sa);
		// A new listener is set on every rebind. It reads listMap, which this call has just
		// replaced.
		mobileList.setOnItemClickListener(new ListClick(localFilePoupWindow));
		
	}


	public class ListClick implements AdapterView.OnItemClickListener{
		LocalFilePoupWindow myPopupWindow;
		public ListClick(LocalFilePoupWindow myPopupWindow){
			super();
			this.myPopupWindow =myPopupWindow;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			switch (pos) {
				case 0: {
					filePath = "/";
					bindListData(filePath,myPopupWindow);
				} break;
				
				case 1: {
					gotoParent(myPopupWindow);
				}break;
				
				default:{
					// filePath is updated before the readability check, so it stays on this entry
					// even when a toast follows.
					filePath = (String)listMap.get(pos).get("path");
					File file = new File(filePath);
					if(file.canRead()){
						if (file.isDirectory()) {
							bindListData(filePath,myPopupWindow);
						} else{
							String fileName = file.getName();
							Log.e("====>fileName===>", fileName);
							String type = getExtensionName(fileName);
							// Matches the same exact-case extensions as the filter.
							if(type.equals(".jpg") || type.equals(".png") || type.equals(".JPG") || type.equals(".PNG")) {
								// The copy is made before the size check, and the 200 KB limit
								// (204800 bytes) is measured on the copy. If copying failed,
								// getNewFilePath returns the source path, and the source is
								// measured instead.
								String path = getNewFilePath(filePath);
								File tempFile = new File(path);
								if(tempFile.length() > (200 * 1024)) {
									UIUtilities.showToast(context, "文件不得超过200K");
									return;
								}
								RealTimeAnswerPADPaintActivity.cameraPath = path;
								listener.localCamareImage(1);
								myPopupWindow.dismiss();
							} else {
								UIUtilities.showToast(context, "文件格式不正确");
							}
						}
					} else {
						UIUtilities.showToast(context, "系统文件不可读取");
					}
				}
			
			}
			
		}
	}
	
	private boolean isImageType(String filePath) {
		File tempFile = new File(filePath);
		String type = FileUtils.getFileType(tempFile);
		if(type != null && type.contains("/")) {
			type = type.substring(type.lastIndexOf("/"));
			if(type.equals("jpg") || type.equals("png") || type.equals("JPG") ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Copies filePath into roomPath under a name made of the formatted current time plus the text
	 * from the last dot of the whole path, then returns the copy's full path. For a .png source
	 * the new name ends in ".png". If the source cannot be opened, the exception is printed and
	 * the original path comes back.
	 */
	public String getNewFilePath(String filePath) {
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss-SSS");
			String data = simpleDateFormat.format(new Date());
			String fileName = data+filePath.substring(filePath.lastIndexOf("."));
			FileUtils.write2SDFromInput(roomPath+"/", fileName, new FileInputStream(new File(filePath)));
			filePath = FileUtils.getSDPATH() + roomPath+"/"+ fileName;
			Log.e("==>filepath", filePath);
			return filePath; 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return filePath;
	}

}
