/*
 * Gathers file helpers for external storage. It checks that storage is mounted and gets or creates
 * a subfolder under p2pipcam. It also writes a Bitmap there as JPEG, loads an image, and computes
 * a file's MD5 as hex text.
 */
package hsl.p2pipcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件工具：图片、录像保存在外部存储 p2pipcam/ 下
 */
public class FileHelper {

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// sub: picture / video
	public static File getDir(String sub) {
		File dir = new File(Environment.getExternalStorageDirectory(), "p2pipcam/" + sub);
		// The result of mkdirs is ignored: an existing folder and a failed creation both return
		// the same File.
		dir.mkdirs();
		return dir;
	}

	// 保存JPEG，返回绝对路径
	public static String savePicture(Bitmap bmp, String fileName) {
		File file = new File(getDir("picture"), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Quality is 90 of 100. An existing file of the same name is overwritten, and on an
			// IOException the path is still returned.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	public static Bitmap decodeImage(String path) {
		return BitmapFactory.decodeFile(path);
	}

	// 文件MD5（十六进制小写），读失败返回null
	public static String getFileMD5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8192-byte chunks until read returns -1 at end of file; each chunk feeds
			// only its n filled bytes to the digest.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			in.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns the signed byte into 0..255 first, so -1 prints as ff
				// rather than a sign-extended value; the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
