/*
 * Gets an image file for an activity from the camera or the gallery, optionally followed by a
 * system crop activity. toCameraPhoto shows the choice and starts the chosen activity. The caller
 * must pass each onActivityResult to getImgPath, which returns a path when an image is ready and
 * null while a crop is pending, on cancel or on failure. Each source writes one fixed file in the
 * cache folder, so every pick overwrites the last one.
 */
package com.lorvatia.mrj.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照或从相册选图(可裁剪), 在 onActivityResult 里用 getImgPath 取图片文件路径
 */
public class CameraUtil {
	/**
	 * getImgPath tells results apart only by these request codes, so the activity must not use
	 * them for its own requests.
	 */
	public static final int	CAMERA	= 10001;
	public static final int	PHOTO	= 10002;
	public static final int	CROP	= 10004;
	private Context			context;
	private Activity		activity;
	private boolean			isCrop;
	private int				width	= 1, height = 1;
	private File			cameraFile, photoFile, cropFile;

	public CameraUtil(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		// getExternalCacheDir returns null when there is no usable external storage, and the
		// internal cache is used instead.
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		cameraFile = new File(dir, "camera.jpg");
		photoFile = new File(dir, "photo.jpg");
		cropFile = new File(dir, "crop.jpg");
	}

	/** 裁剪的宽高比 */
	public void setWidthHeight(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 选择拍照或相册, isCrop 为 true 时再裁剪 */
	public void toCameraPhoto(boolean isCrop) {
		this.isCrop = isCrop;
		new AlertDialog.Builder(activity).setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					activity.startActivityForResult(intent, CAMERA);
				} else {
					activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PHOTO);
				}
			}
		}).show();
	}

	/** 得到图片路径; 还没选好(要裁剪)、取消或失败时为 null */
	public String getImgPath(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return null;
		File file;
		if (requestCode == CAMERA) {
			file = cameraFile;
		} else if (requestCode == PHOTO) {
			// The gallery returns only a content Uri, so its bytes are copied into photoFile to
			// get a real file path. A missing Uri or a failed copy ends with null.
			if (data == null || data.getData() == null || !copy(data.getData(), photoFile))
				return null;
			file = photoFile;
		} else if (requestCode == CROP) {
			return cropFile.exists() ? cropFile.getPath() : null;
		} else {
			return null;
		}
		if (!file.exists())
			return null;
		if (!isCrop)
			return file.getPath();
		// Deleted first so that the existence check on the CROP result only sees a file written by
		// this crop.
		cropFile.delete();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		// The output size is 300 pixels per ratio unit, so a ratio of 3:2 asks for 900 x 600.
		intent.putExtra("outputX", 300 * width);
		intent.putExtra("outputY", 300 * height);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		try {
			activity.startActivityForResult(intent, CROP);
		} catch (ActivityNotFoundException e) {
			return file.getPath();// 没有裁剪程序就用原图
		}
		// The crop is running, so there is no path yet; the later CROP result delivers it.
		return null;
	}

	private boolean copy(Uri uri, File to) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
