/*
 * Static helpers for local file work: checking existence, opening or recreating streams, moving,
 * deleting or clearing directory trees, copying, writing text, serializing objects, and formatting
 * seconds. The methods are independent of each other, except that deletePath, deleteDirectory and
 * clearDirectory all delegate to the recursive deleteFileTree. Methods that open streams catch I/O
 * failures and report them through Log, LogUtils or printStackTrace instead of throwing. Callers
 * therefore learn of a failure only from a null or false result, or not at all for void methods.
 */
package com.lordavia.minionscore.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {
	/**
	 * 文件是否存在
	 */
	public static boolean fileExists(String filePath) {
		if (TextUtils.isEmpty(filePath))
			return false;
		return (new File(filePath)).exists();
	}

	/**
	 * Returns null, after logging a warning, when the file cannot be opened, so the caller must
	 * check the result and must close the stream.
	 */
	public static FileInputStream openFileInputStream(String filePath) {
		FileInputStream fileInputStream = null;
		try {
			File downFile = new File(filePath);
			fileInputStream = new FileInputStream(downFile);
		} catch (Exception e) {
			Log.w("FileUtils", "GetBufferedInputStreamFromFile异常", e);
		}
		return fileInputStream;
	}

	/**
	 * 创建文件的FileOutputStream
	 */
	public static FileOutputStream createFileOutputStream(String filePath) {
		return createFileOutputStream(new File(filePath));
	}

	/**
	 * 创建文件的FileOutputStream
	 */
	public static FileOutputStream createFileOutputStream(File downFile) {

		// Any existing file is deleted and recreated, so a successful call writes into an empty
		// file; on failure, null is returned.
		FileOutputStream outputStream = null;
		try {
			if (downFile.exists()) {
				downFile.delete();
			}
			downFile.createNewFile();
			outputStream = new FileOutputStream(downFile);
		} catch (Exception e) {
			Log.w("FileUtils", "GetFileOutputStreamFromFile异常", e);
		}
		return outputStream;
	}

	/**
	 * 创建文件的BufferedOutputStream
	 */
	public static BufferedOutputStream createBufferedOutputStream(String filePath) {
		// Follows the same delete-and-recreate steps, with a buffer on top; the caller must flush
		// or close it, or the buffered bytes never reach the file.
		BufferedOutputStream bufferedOutputStream = null;
		try {
			File downFile = new File(filePath);
			if (downFile.exists()) {
				downFile.delete();
			}
			downFile.createNewFile();
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(downFile));
		} catch (Exception e) {
			Log.w("FileUtils", "GetBufferedOutputStreamFromFile异常", e);
		}
		return bufferedOutputStream;
	}

	/**
	 * 移动文件
	 */
	public static boolean moveFile(String srcFName, String targetFName) {
		if (TextUtils.isEmpty(srcFName) || TextUtils.isEmpty(targetFName))
			return false;
		//如果存在目标文件删除掉
		File targetFile = new File(targetFName);
		// The target is deleted only when the source exists, so a missing source leaves it as is.
		if (targetFile.exists() && new File(srcFName).exists())
			targetFile.delete();
		//进行移动
		File srcFile = new File(srcFName);
		if (srcFile.exists()) {
			try {
				// renameTo signals failure by returning false, and that value goes straight back
				// to the caller.
				return srcFile.renameTo(new File(targetFName));
			} catch (Exception e) {
				Log.w("FileUtils", "删除本地文件失败", e);
			}
		}
		return false;
	}

	/**
	 * 根据路径删除文件(夹)
	 */
	public static void deletePath(String path) {
		if (TextUtils.isEmpty(path))
			return;
		File file = new File(path);
		deleteFileTree(file);
	}

	/**
	 * 删除目录及其文件
	 */
	public static void deleteFileTree(File file) {
		// Depth-first: children are deleted before their directory, because File.delete fails on a
		// directory that still has entries.
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
			return;
		}
		File[] files = file.listFiles();
		// An empty directory, or one whose listing cannot be read, is deleted directly, with no
		// recursion.
		if (files == null || files.length == 0) {
			file.delete();
			return;
		}
		for (File f : files) {
			deleteFileTree(f);
		}
		file.delete();
	}

	/**
	 * 删除某个目录
	 */
	public static void deleteDirectory(String path) {
		if (TextUtils.isEmpty(path))
			return;
		File dirFile = new File(path);
		deleteFileTree(dirFile);
	}

	/**
	 * 清空某个目录
	 */
	public static void clearDirectory(File dir) {
		// Unlike deleteFileTree, this keeps the directory itself and removes only its entries.
		if (!dir.exists()) {
			return;
		}
		if (dir.isFile()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		for (File f : files) {
			deleteFileTree(f);
		}
	}

	/**
	 * 输入流写入成文件
	 *
	 * @param input    写入的输入流
	 * @param filePath 写入的文件路径
	 */
	public static void writeStreamToFile(InputStream input, String filePath) {
		writeStreamToFile(input, new File(filePath));
	}

	/**
	 * 输入流写入成文件
	 */
	public static void writeStreamToFile(InputStream input, File file) {
		// Copies text line by line in the default charset, so line endings become the platform
		// separator and every line gets a newline: input "a\r\nb" is written as "a", a newline,
		// "b" and a newline. Both the writer and the caller's input stream are closed.
		BufferedWriter output = null;
		try {
			// 打开一个写文件器
			output = new BufferedWriter(new FileWriter(file));
			// 读取输入流到缓冲区
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String read;
			// 逐行读取，并写入文件
			while ((read = reader.readLine()) != null) {
				output.write(read);
				output.newLine();
			}
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			// 关闭写文件器
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}


	/**
	 * 将String写入成文件
	 */
	public static void writeStringToFile(String str, File file) {
		// FileWriter truncates the file first, and nothing is appended after str.
		BufferedWriter output = null;
		try {
			// 打开一个写文件器
			output = new BufferedWriter(new FileWriter(file));

			output.write(str);

		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} finally {
			// 关闭写文件器
			try {
				if (output != null)
					output.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}


	/**
	 * 保存对象到文件中
	 */
	public static void saveObjectToFile(Object obj, String fileName) {
		// obj and everything it references must be Serializable; otherwise writeObject throws an
		// IOException that is only logged.
		ObjectOutputStream objOut = null;
		try {
			objOut = new ObjectOutputStream(new FileOutputStream(fileName));
			objOut.writeObject(obj);

		} catch (FileNotFoundException e) {
			LogUtils.warn("saveObjToFile error.", e);
		} catch (IOException e) {
			LogUtils.warn("saveObjToFile error.", e);
		} finally {
			if (objOut != null) {
				try {
					objOut.close();
				} catch (IOException e) {
					LogUtils.warn("saveObjToFile error.", e);
				}
			}
		}
	}

	/**
	 * Returns null if the file is missing or unreadable, or if it names an unknown class. The cast
	 * is unchecked, so an object of another type fails with a ClassCastException where the caller
	 * uses the result.
	 */
	public static <T> T readObjectFromFile(String fileName) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(fileName));
			return (T) in.readObject();
		} catch (FileNotFoundException e) {
			LogUtils.warn("getObjFromFile error.", e);
		} catch (IOException e) {
			LogUtils.warn("getObjFromFile error.", e);
		} catch (ClassNotFoundException e) {
			LogUtils.warn("getObjFromFile error.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.warn("saveObjToFile error.", e);
				}
			}
		}
		return null;
	}

	/**
	 * 复制单个文件
	 */
	public static void copyFile(String oldPath, String newPath) {
		// Does nothing when the source is missing; otherwise the target is created or overwritten.
		// After each read of up to 1444 bytes the running total is printed: a 3000-byte file read
		// in full chunks prints 1444, 2888 and 3000.
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		}
	}

	/**
	 * 格式化时间
	 *
	 * @param time 单位秒
	 */
	public static String formatMinutesSeconds(int time) {
		// 125 gives 2 minutes and 5 seconds, shown as 2′5″; 45 has no minute part and gives 45″.
		// Seconds are not zero-padded.
		int minutes = time / 60;
		int seconds = time % 60;
		return (minutes == 0 ? "" : String.valueOf(minutes) + "′") + String.valueOf(seconds) + "″";
	}
}
