/*
 * Copies the system build.prop file to the root of external storage as copy_build.prop. It returns
 * "ok" on success, or a message naming the first check that failed. The checks run in order:
 * storage is mounted, storage and system directories are available, and the source exists, is a
 * file and is readable. The copy happens only after every check passes.
 */
package cn.zenvavan.test.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceUtil {

	public static String copySytemFile2Sd(Context con) {
		/**
		 * sdcard status. check it should be Environment.MEDIA_MOUNTED
		 */
		StringBuilder sb = new StringBuilder();
		String head = "";
		String sdcardStatus = Environment.getExternalStorageState();
		// Any state other than mounted, read-only included, stops here with a message.
		if (!sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
			head = "设备没有SDcard。";
			sb.append(head);
			return sb.toString();
		}
		
		File sdRoot = Environment.getExternalStorageDirectory();
		if(sdRoot == null){
			head = "无法获取SDcard路径";
			sb.append(head);
			return sb.toString();
		}
		
		File sysRoot = Environment.getRootDirectory();
		if(sysRoot == null){
			head = "无法获取system路径";
			sb.append(head);
			return sb.toString();
		}

		FileInputStream fosfrom = null;
		FileOutputStream fosto = null;
		try {
			/**
			 * get system build.prop file
			 */
			String buildProp = Environment.getRootDirectory().getCanonicalPath()
					+ "/build.prop";
			File ff = new File(buildProp);

			/**
			 * system file path in sdcard
			 */
			String sdCardPath = Environment.getExternalStorageDirectory() + "/copy_build.prop";
			File outFile = new File(sdCardPath);

			/**
			 * check the src file status
			 */
			if (!ff.exists()) {
				sb.append(Environment.getRootDirectory().getCanonicalPath()
						+ "/build.prop文件不存在。");
				return sb.toString();
			}
			
			if (!ff.isFile()) {
				sb.append(Environment.getRootDirectory().getCanonicalPath()
						+ "/build.prop不是文件。");
				return sb.toString();
			}
			
			if (!ff.canRead()) {
				sb.append(Environment.getRootDirectory().getCanonicalPath()
						+ "/build.prop不是可读文件。");
				return sb.toString();
			}
			
			/**
			 * copy system file to sdcard
			 */
			if (!outFile.getParentFile().exists()) {
				outFile.getParentFile().mkdirs();
			}
			// An earlier copy is removed before the new one is written.
			if (outFile.exists()) {
				outFile.delete();
			}
			fosfrom = new FileInputStream(ff);
			fosto = new FileOutputStream(outFile);
			byte bt[] = new byte[1024];
			int c;
			// read returns -1 at end of file, so the file is copied in chunks of up to 1024 bytes;
			// a 2500-byte file takes reads of 1024, 1024 and 452.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();

		} catch (IOException e) {
			e.printStackTrace();
			// An exception skips the closes after the loop, so any opened stream is closed here. A
			// failure while closing is ignored, so the failure message is still returned.
			try {
				if (fosfrom != null) {
					fosfrom.close();
				}
				if (fosto != null) {
					fosto.close();
				}
			} catch (IOException ignored) {
			}
			sb.append("拷贝文件到SDcard失败");
			return sb.toString();
		}
		sb.append("");
		// Success returns the literal "ok" rather than the builder contents, so callers can tell
		// success from a failure message.
		return "ok";
	}
}
