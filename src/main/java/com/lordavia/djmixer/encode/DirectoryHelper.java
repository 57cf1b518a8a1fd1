/*
 * Resolves, and creates on demand, the folders the encode code writes to: three cache folders
 * inside the directory StorageUtil.getDir gives for RECORDER_DIR, and three output folders on
 * external storage. Each output folder is built from a fixed top folder, then the app_name_common
 * string, then a leaf name. Each getter creates missing levels with mkdir and returns the File (or
 * its path) whether or not mkdir succeeded. getPcmPath builds on getDecodedCacheDir to name the
 * cache file for a bundled raw clip.
 */
package com.lordavia.djmixer.encode;

import android.content.Context;
import android.os.Environment;

import com.lordavia.djmixer.R;
import com.lordavia.djmixer.util.StorageUtil;

import java.io.File;

/**
 *  DirectoryHelper 创建调用类中所需的文件夹，比如合成、录制音频时的缓存文件目录（带有.pcm后缀名）、图标保存目录、保存的录制好的音频、视频文件目录
 */
public class DirectoryHelper {
	/**
	 * Name passed to StorageUtil.getDir; the three cache folders all sit inside the folder it
	 * yields.
	 */
	private static final String RECORDER_DIR = "recorderDir";
	public static final String VIDEO_ICON_DIR = "VideoIconDir";

	/**
	 * 存放解码后pcm音频文件的缓存目录
	 */
	public static File getDecodedCacheDir(Context context) {
		File appDir = StorageUtil.getDir(context, RECORDER_DIR);
		File dir = new File(appDir, "AudioDecodedCache");

		// mkdir makes only the last path part, so this expects StorageUtil.getDir to have produced
		// an existing parent folder.
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir;
		} else {
			dir.mkdir();
			return dir;
		}
	}

	/**
	 * 录制音频时的临时文件目录
	 */
	public static File getRecordTempDir(Context context) {
		File appDir = StorageUtil.getDir(context, RECORDER_DIR);
	File dir = new File(appDir, "recordTemp");

	if (dir != null && dir.exists() && dir.isDirectory()) {
		return dir;
	} else {
		dir.mkdir();
		return dir;
	}
}

	/**
	 * Same check-then-mkdir pattern as the other cache getters, for a general temp folder.
	 */
	public static File getTempDir(Context context) {
		File appDir = StorageUtil.getDir(context, RECORDER_DIR);
		File dir = new File(appDir, "temp");

		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir;
		} else {
			dir.mkdir();
			return dir;
		}
	}

	/**
	 * Builds the path one level at a time, calling mkdir after each step, because mkdir creates a
	 * single level and fails when the parent is missing. The same three-step chain appears in
	 * getSaveAudiosPath and getVideosDir, differing only in the leaf name.
	 */
	public static File getAudiosDir(Context context) {//保存路径
		File dir = null;

		dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "examplestudio");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(dir, context.getResources().getString(R.string.app_name_common));
		if (dir != null && !dir.exists() ){
			dir.mkdir();
		}
		dir = new File(dir, "Audios");
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir;
		} else {
			dir.mkdir();
			return dir;
		}
	}



	/**
	 * Returns a String path instead of a File; the leaf is SaveAudios, a separate folder from the
	 * Audios leaf of getAudiosDir.
	 */
	public static String getSaveAudiosPath(Context context) {//保存路径
		File dir = null;
		dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "examplestudio");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(dir, context.getResources().getString(R.string.app_name_common));
		if (dir != null && !dir.exists() ){
			dir.mkdir();
		}
		dir = new File(dir, "SaveAudios");
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir.getPath();
		} else {
			dir.mkdir();
			return dir.getPath();
		}
	}
	
	public static File getVideosDir(Context context) {//保存路径
		File dir = null;
				
		dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "examplestudio");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(dir, context.getResources().getString(R.string.app_name_common));
		if (dir != null && !dir.exists() ){
			dir.mkdir();
		}
		dir = new File(dir, "Videos");
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir;
		} else {
			dir.mkdir();
			return dir;
		}
	}

	/**
	 * 根据对应id创建并给出pcm的完整地址
	 */
	public static String getPcmPath(int resid, Context context) {
		// Maps a raw resource id to a .pcm file in the decoded cache folder, e.g. R.raw.drum1
		// gives the cache folder path plus /drum1.pcm. Each branch also creates that folder if it
		// is missing, and an id not listed here yields null, so callers must handle a null path.
		if (resid == R.raw.bass3) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/bass3.pcm";
		} else if (resid == R.raw.bass4) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/bass4.pcm";
		} else if (resid == R.raw.bass5) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/bass5.pcm";
		} else if (resid == R.raw.drum0) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/drum0.pcm";
		} else if (resid == R.raw.drum1) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/drum1.pcm";
		} else if (resid == R.raw.drum2) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/drum2.pcm";
		} else if (resid == R.raw.loop3) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/loop3.pcm";
		} else if (resid == R.raw.loop4) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/loop4.pcm";
		} else if (resid == R.raw.loop5) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/loop5.pcm";
		} else if (resid == R.raw.synth3) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/synth3.pcm";
		} else if (resid == R.raw.synth4) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/synth4.pcm";
		} else if (resid == R.raw.synth5) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/synth5.pcm";
		} else if (resid == R.raw.lead0) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/lead0.pcm";
		} else if (resid == R.raw.lead1) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/lead1.pcm";
		} else if (resid == R.raw.lead2) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/lead2.pcm";
		} else if (resid == R.raw.vocal0) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/vocal0.pcm";
		} else if (resid == R.raw.vocal1) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/vocal1.pcm";
		} else if (resid == R.raw.vocal2) {
			return DirectoryHelper.getDecodedCacheDir(context) + "/vocal2.pcm";
		} else {
			return null;
		}
	}

}
