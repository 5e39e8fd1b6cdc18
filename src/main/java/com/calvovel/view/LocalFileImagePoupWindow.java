/*
 * Shows a popup that lists image folders from the Conts arrays and then the images in a chosen
 * folder, and hands a picked image to the paint activity. The field type switches the list between
 * folder mode (0) and image mode (any other value). Each switch installs a fresh ListViewAdapter,
 * whose getCount and getView read type, imagePaths and the shared views. Picking an image copies
 * it into roomPath through getNewFilePath, stores the copy's path in
 * RealTimeAnswerPADPaintActivity.cameraPath, calls listener.localCamareImage(1) and dismisses the
 * popup.
 */
package com.calvovel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvovel.im.common.utils.fileutil.FileUtils;
import com.calvovel.utils.Conts;
import com.calvovel.utils.FileUtil;
import com.dalnebex.callteacher.activity.RealTimeAnswerPADPaintActivity;
import com.dalnebex.callteacher.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * 
 * ClassName: LocalFileImagePoupWindow
 *
 * 	图片API
 */
public class LocalFileImagePoupWindow extends PopupWindow{
	private Context context;
	private String filePath;
	/**
	 *   the paths of the images shown in the list.
	 */
	private List<String> imagePaths;
	private ImageView listImage;
	private TextView listTitleView;
	private ListView mobileList = null;
	private RealTimeAnswerPADPaintActivity.ClickListener listener;
	/**
	 * 0 shows folder rows from the Conts arrays, and any other value shows image rows from
	 * imagePaths. The caller sets it first, and the click handlers change it afterwards.
	 */
	private int type;
	/**
	 * Folder, relative to FileUtils.getSDPATH(), into which picked images are copied.
	 */
	private String roomPath;
	public LocalFileImagePoupWindow(Context context, View contentView, int activityWidth, int activityHeight, RealTimeAnswerPADPaintActivity.ClickListener clickListener, int type, String roomPath) {
		
		super(contentView,activityWidth,activityHeight);
		this.context=context;
		this.listener = clickListener;
		this.type = type;
		this.roomPath = roomPath;
		LocalFileImagePoupWindow localFilePoupWindow=this;
		// Runs after super so that getContentView already returns the inflated layout the lookups
		// need.
		initKnow(localFilePoupWindow);
	}

	/**
	 * Looks up the list, the title and the back image in the content view and installs the first
	 * adapter. The back image returns to folder mode: it resets type to 0, hides itself and sets a
	 * new adapter so getCount reads the new mode.
	 */
	private void initKnow(final LocalFileImagePoupWindow localFilePoupWindow) {
		
		//初始化列表
		mobileList = (ListView) localFilePoupWindow.getContentView().findViewById(R.id.local_file_image_List);
		listTitleView = (TextView) localFilePoupWindow.getContentView().findViewById(R.id.list_title);
		listImage = (ImageView) localFilePoupWindow.getContentView().findViewById(R.id.list_img);
		listImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type = 0;
				listTitleView.setText("图片");
				listImage.setVisibility(View.INVISIBLE);
				mobileList.setAdapter(new ListViewAdapter(localFilePoupWindow));
			}
		});
		mobileList.setAdapter(new ListViewAdapter(localFilePoupWindow));
	}
	
	/**
	 * Copies the file at filePath into roomPath under the same file name and returns the copy's
	 * full path. The substring from the last '/' keeps the slash, so "/sdcard/DCIM/a.jpg" gives
	 * "/a.jpg" and the result is SD path + roomPath + "/a.jpg". If the source is missing, the
	 * exception is printed and the path is still returned, with no copy made.
	 */
	public String getNewFilePath(String filePath) {
		try {
			FileUtils.write2SDFromInput(roomPath, filePath.substring(filePath.lastIndexOf("/")), new FileInputStream(new File(filePath)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return FileUtils.getSDPATH() + roomPath + filePath.substring(filePath.lastIndexOf("/"));
	}
	
	/**
	 * Serves both modes. It reads the outer type on every call, so a mode change only shows once a
	 * new adapter is set.
	 */
	public class ListViewAdapter extends BaseAdapter{
		LocalFileImagePoupWindow myPopupWindow;
		Bitmap  bitmap;
		/**
		 * Shared by every row of this adapter. The inSampleSize of 4 set while binding row 0 stays
		 * on this object for rows decoded afterwards, and decoding at 4 yields a quarter of the
		 * width and height.
		 */
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		public ListViewAdapter(LocalFileImagePoupWindow myPopupWindow){
			super();
			this.myPopupWindow =myPopupWindow;
		}
		
		@Override
		public int getCount() {
			if(type == 0) {
				return Conts.IMAGEFILEPATH.length;
			} else {
				if(imagePaths != null && imagePaths.size() > 0) {
					// Three images per row, rounded up: 7 images give (7+2)/3 = 3 rows, and the
					// last row holds only index 6.
					return (imagePaths.size() + 2) / 3;
				}
				return 0;
			}
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linearLayout = null;
			// Folder mode fills only even positions, each showing folder position and position+1
			// side by side.
			if(type == 0) {
				linearLayout = (LinearLayout) inflater.inflate(R.layout.list_image_file_item_one, null);
				if(position%2 == 0) {
					 ImageView firstImageView = (ImageView) linearLayout.findViewById(R.id.firstImageFile);
					 ImageView secondImageView = (ImageView) linearLayout.findViewById(R.id.secondImageFile);
					 TextView firstTextView = (TextView) linearLayout.findViewById(R.id.firstText);
					 TextView secondTextView = (TextView) linearLayout.findViewById(R.id.secondText);
					 // When position is the last folder index, only the first cell gets an icon
					 // and label. Each label appends the folder's image count from imgeFileNum in
					 // brackets.
					 if(position+1 >= Conts.IMAGEFILEPATH.length) {
						 firstImageView.setBackgroundResource(Conts.IMAGEFILERESOURCE[position]);
						 firstTextView.setText(Conts.IMAGEFILENAME[position]+"("+new FileUtil().imgeFileNum(Conts.IMAGEFILEPATH[position])+")");
					 } else {
						 firstImageView.setBackgroundResource(Conts.IMAGEFILERESOURCE[position]);
						 secondImageView.setBackgroundResource(Conts.IMAGEFILERESOURCE[position+1]);
						 firstTextView.setText(Conts.IMAGEFILENAME[position]+"("+new FileUtil().imgeFileNum(Conts.IMAGEFILEPATH[position])+")");
						 secondTextView.setText(Conts.IMAGEFILENAME[position+1]+"("+new FileUtil().imgeFileNum(Conts.IMAGEFILEPATH[position+1])+")");
					 }
					 firstImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opening a folder loads its images and switches to image mode.
							// Setting a new adapter makes getCount return one row per three images.
							imagePaths = new FileUtil().searchImage(Conts.IMAGEFILEPATH[position]);
							type = 1;
							Log.i("======>", imagePaths.size()+"");
							for(int i = 0;i < imagePaths.size(); i++) {
								Log.i("==="+i+"===>", imagePaths.get(i)+"");
							}
							listTitleView.setText(Conts.IMAGEFILENAME[position]);
							listImage.setVisibility(View.VISIBLE);
							mobileList.setAdapter(new ListViewAdapter(myPopupWindow));
						}
					});
					 secondImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ignores the empty second cell of the last row, where position+1 lies
							// past the arrays.
							if(position+1 >= Conts.IMAGEFILEPATH.length) {
								return;
							}
							imagePaths = new FileUtil().searchImage(Conts.IMAGEFILEPATH[position+1]);
							type = 1;
							listTitleView.setText(Conts.IMAGEFILENAME[position+1]);
							listImage.setVisibility(View.VISIBLE);
							mobileList.setAdapter(new ListViewAdapter(myPopupWindow));
						}
					});
				}	
			} else {
				linearLayout = (LinearLayout) inflater.inflate(R.layout.list_image_file_item_two, null);
				 ImageView firstImage = (ImageView) linearLayout.findViewById(R.id.firstImage);
				 ImageView secondImage = (ImageView) linearLayout.findViewById(R.id.secondImage);
				 ImageView thirdImage = (ImageView) linearLayout.findViewById(R.id.thirdImage);
				 // Image mode: row position shows images position*3 to position*3+2. At row 0 the
				 // indices 0, 1, 2 are the same either way, so this branch differs only by setting
				 // inSampleSize. Cells past the end of imagePaths stay empty.
				 if(position == 0) {
					 bitmapOptions.inSampleSize = 4;
					 bitmap = BitmapFactory.decodeFile(imagePaths.get(position), bitmapOptions);	
					 firstImage.setImageBitmap(bitmap);
					 if(position+1 < imagePaths.size()) {
						 bitmap = BitmapFactory.decodeFile(imagePaths.get(position+1), bitmapOptions);
						 secondImage.setImageBitmap(bitmap);
					 }
					 if(position+2 < imagePaths.size()) {
						 bitmap = BitmapFactory.decodeFile(imagePaths.get(position+2), bitmapOptions);
						 thirdImage.setImageBitmap(bitmap);
					 }
				 } else if(imagePaths.size() > position * 3) {
					 if(position*3 < imagePaths.size()) {
						 bitmap = BitmapFactory.decodeFile(imagePaths.get(position*3), bitmapOptions);
						 firstImage.setImageBitmap(bitmap);
					 }
					 if(position*3 +1< imagePaths.size()) {
						 bitmap = BitmapFactory.decodeFile(imagePaths.get(position*3 +1), bitmapOptions);
						 secondImage.setImageBitmap(bitmap);
					 }
					 if(position*3 +2< imagePaths.size()) {
						 bitmap = BitmapFactory.decodeFile(imagePaths.get(position*3 +2), bitmapOptions);
						 thirdImage.setImageBitmap(bitmap);
					 }
				 }
				 firstImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both branches pick the row's first image, index position*3.
						if(position == 0) {
							filePath = imagePaths.get(position);
						} else {
							filePath = imagePaths.get(position*3);
						}
						// cameraPath is set before localCamareImage(1) so the listener finds the
						// copied file's path.
						RealTimeAnswerPADPaintActivity.cameraPath = getNewFilePath(filePath);
						listener.localCamareImage(1);
						myPopupWindow.dismiss();
					}
				 });
				 secondImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click on an empty cell of the last row does nothing; for example, row
						// 2 of 7 images has no index 7.
						if(position*3+1 >= imagePaths.size()) {
							return;
						}
						if(position == 0) {
							filePath = imagePaths.get(position+1);
						} else {
							filePath = imagePaths.get(position*3+1);
						}
						RealTimeAnswerPADPaintActivity.cameraPath = getNewFilePath(filePath);
						listener.localCamareImage(1);
						myPopupWindow.dismiss();
					}
				 });
				 thirdImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same guard for the third cell: row 2 of 8 images has no index 8.
						if(position*3+2 >= imagePaths.size()) {
							return;
						}
						if(position == 0) {
							filePath = imagePaths.get(position+2);
						} else {
							filePath = imagePaths.get(position*3+2);
						}
						RealTimeAnswerPADPaintActivity.cameraPath = getNewFilePath(filePath);
				 	    listener.localCamareImage(1);
				 	    myPopupWindow.dismiss();
					}
				});
			}
			return linearLayout;
		}
		
	}
	
}
