package com.norromex.picbeauty;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Camera preview for CameraView. Construction opens the back camera (throwing when it can't), the
 * surface shows its preview, shot() writes the JPEG the camera delivers to picUrl, and
 * changeRotation sets the picture rotation that ends up in the JPEG's EXIF.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * FitToParent shows the whole preview inside the parent; NoBlank fills the parent and crops.
	 */
	public enum LayoutMode {
		FitToParent,
		NoBlank
	}
	
	public String picUrl = null;
	
	Activity mActivity;
	LayoutMode mLayoutMode;
	Camera mCamera = null;
	int mCameraId = 0;
	Camera.Size mPreviewSize = null;
	SurfaceHolder mHolder = null;
	
	@SuppressWarnings("deprecation")
	public Preview(Activity activity, LayoutMode mode) {
		super(activity);
		mActivity = activity;
		mLayoutMode = mode;
		mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		openCamera();
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}
	
	Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		if (mCameraId < Camera.getNumberOfCameras()) {
			Camera.getCameraInfo(mCameraId, info);
		}
		return info;
	}
	
	/**
	 * Opens mCameraId, turns its preview upright for the portrait screen and picks the largest
	 * preview size. Camera.open throws when the camera can't be had.
	 */
	void openCamera() {
		mCamera = Camera.open(mCameraId);
		// The screen stays in portrait (rotation 0); the front camera's preview is mirrored.
		Camera.CameraInfo info = cameraInfo();
		int degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - info.orientation) % 360 : info.orientation;
		mCamera.setDisplayOrientation(degrees);
		Camera.Parameters params = mCamera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		mPreviewSize = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				if (mPreviewSize == null || s.width * s.height > mPreviewSize.width * mPreviewSize.height) {
					mPreviewSize = s;
				}
			}
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			mCamera.setParameters(params);
		}
		requestLayout();
	}
	
	void startPreview() {
		try {
			if (mHolder != null) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		if (mPreviewSize != null && width > 0 && height > 0) {
			// The preview turns 90 degrees on the portrait screen, so its width is the camera's height.
			float scaleW = (float) width / mPreviewSize.height;
			float scaleH = (float) height / mPreviewSize.width;
			float scale = mLayoutMode == LayoutMode.FitToParent ? Math.min(scaleW, scaleH) : Math.max(scaleW, scaleH);
			width = (int) (mPreviewSize.height * scale);
			height = (int) (mPreviewSize.width * scale);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mCamera == null) {
			openCamera();
		}
		startPreview();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCamera.stopPreview();
		startPreview();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		releaseCamera();
	}
	
	/**
	 * Takes a picture into a new file under UIApplication.mRootPath. The camera stops its preview
	 * after a picture; continuePreview starts it again.
	 */
	public void shot() {
		picUrl = UIApplication.mRootPath + "camera_" + System.currentTimeMillis() + ".jpg";
		final String path = picUrl;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					FileOutputStream out = new FileOutputStream(path);
					out.write(data);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void continuePreview() {
		mCamera.startPreview();
	}
	
	/**
	 * Moves between the back and the front camera.
	 */
	public void switchCamera() {
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		boolean back = cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK;
		releaseCamera();
		mCameraId = findCamera(back ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		openCamera();
		startPreview();
	}
	
	/**
	 * Sets the picture rotation for the device orientation, one of CameraView's ORIENTATION_*
	 * values, so the saved JPEG comes out upright.
	 */
	public void changeRotation(int orientation) {
		if (mCamera == null) {
			return;
		}
		int degrees = 0;
		switch (orientation) {
		case CameraView.ORIENTATION_LANDSCAPE_INVERTED:
			degrees = 90;
			break;
		case CameraView.ORIENTATION_PORTRAIT_INVERTED:
			degrees = 180;
			break;
		case CameraView.ORIENTATION_LANDSCAPE_NORMAL:
			degrees = 270;
			break;
		default:
			break;
		}
		Camera.CameraInfo info = cameraInfo();
		int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (info.orientation - degrees + 360) % 360 : (info.orientation + degrees) % 360;
		Camera.Parameters params = mCamera.getParameters();
		params.setRotation(rotation);
		mCamera.setParameters(params);
	}
}
