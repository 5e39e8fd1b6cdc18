/*
 * Lets the user pick an image from the camera or from local storage, with caching and cropping
 * enabled, targeting the file named by the imagePath argument, and passes the result to a
 * delegate. Button clicks start the capture through a lazily created CameraUtil. Its activity
 * result comes back to onActivityResult, which forwards the image. Tapping cancel or the blank
 * area pops the fragment off the back stack.
 */
package com.dalnebex.callteacher.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.thirdcomponent.tracker.PageInfo;
import com.dalnebex.callteacher.utils.CameraUtil;

import java.io.File;

public class ImageChooseFragmentsLight extends BaseFragment implements
		View.OnClickListener {
	private String path;
	private Button btnCamera, btnLocalImage, btnCancel;
	private CameraUtil cameraUtil;
	private ImageSelectedInterface imageSelectedDelegate;

	public void onCreate(Bundle savedInstanceState) {
		// The imagePath argument must be present; every capture and selection targets that file.
		path = getArguments().getString("imagePath");
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_load_image, container,
				false);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		btnCamera = (Button) getView().findViewById(R.id.btn_group_camera_pic);
		btnLocalImage = (Button) getView().findViewById(R.id.btn_group_local_pic);
		btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
		getView().findViewById(R.id.iv_blank).setOnClickListener(this);
		btnCamera.setOnClickListener(this);
		btnLocalImage.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_group_camera_pic:
			// One CameraUtil is created lazily and then kept, so that onActivityResult can hand it
			// the result of the request it started.
			if (cameraUtil == null) {
				cameraUtil = new CameraUtil(this);
			}
			cameraUtil.setCach(true);
			cameraUtil.setCrop(true);
			cameraUtil.takePicture(Uri.fromFile(new File(path)));
			break;
		case R.id.btn_group_local_pic:
			if (cameraUtil == null) {
				cameraUtil = new CameraUtil(this);
			}
			cameraUtil.setCach(true);
			cameraUtil.setCrop(true);
			cameraUtil.selectPicture(Uri.fromFile(new File(path)));
			break;
		case R.id.btn_cancel:
		case R.id.iv_blank:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Forwards only successful results that CameraUtil accepts. It tags the fragment's own
	 * arguments bundle with image type 17 and passes that bundle on, so setImageSelectedDelegate
	 * must have been called before a result arrives.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (cameraUtil != null) {
				if (cameraUtil.onActivityResult(requestCode, resultCode, data)) {
					getArguments().putInt("keyForImageType", 17);
					imageSelectedDelegate.imageSelected(cameraUtil.getUri()
							.getPath(), cameraUtil.getBmp(), getArguments());
				}
			}
		}
	};

	public void setImageSelectedDelegate(
			ImageSelectedInterface imageSelectedDelegate) {
		this.imageSelectedDelegate = imageSelectedDelegate;
	}

	public interface ImageSelectedInterface {
		void imageSelected(String url, Bitmap bitmap, Bundle bundle);
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

}
