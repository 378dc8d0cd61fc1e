/*
 * Stores frame bitmaps as PNG files in a "framecache" folder, one file per URL, named by the URL's
 * MD5 hash in hex. getInstance creates the single shared instance and sets the folder, so it must
 * be called before any other method. put writes a frame and stamps the file's modification time
 * with the frame's timestamp. openIfFresh compares that time with a required validity date to
 * decide whether the cached file is usable, and evictOlderThan prunes files by the same time.
 * Every method synchronizes on the instance, so calls through it never run at the same time.
 */
package com.ralvalix.redsky;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

class FrameCache {
	
	private static final byte[] buffer = new byte[4096];
	private static FrameCache instance;
	private static final Random random = new Random();
	/**
	 * Set once by getInstance; every cache file lives directly in it, which evictOlderThan relies
	 * on when it lists the folder.
	 */
	private File folder;
	
	/**
	 * One shared cache; filesDir is used only on the first call.
	 */
	public static synchronized FrameCache getInstance(File filesDir) {
		if (instance == null) {
			instance = new FrameCache();
			instance.folder = new File(filesDir, "framecache");
			// A failed mkdir is only logged and the instance is still returned; later writes into
			// the missing folder throw FileNotFoundException, which put catches and then skips
			// caching.
			if (!instance.folder.exists() && !instance.folder.mkdir()) {
			    Log.e("RedSky", "Failed to create cache folder " + instance.folder.toString());
			}
		}
		return instance;
	}
			
	synchronized File fileFor(String url) {
		return new File(folder, md5Key(url));
	}
	
	private synchronized FileInputStream openStream(File file) {
		FileInputStream fi = null;
		if (file.exists()) {
			Log.i("RedSky", "Found file in local cache");
			try {
				fi = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				Log.e("RedSky", "Cannot open file for read");
			}
		}
		return fi;
	}
	
	private synchronized String md5Key(String url) {
		String key;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(url.getBytes(), 0, url.length());
			// Signum 1 makes the digest a positive number, so the hex has no minus sign; leading
			// zero digits are dropped, so a key can be shorter than 32 characters.
			key = new BigInteger(1, md.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Without MD5 the key is a random 128-bit hex number, drawn anew on each call.
			key = new BigInteger(128, random).toString(16);
		}
		return key;
	}
	
	private synchronized FileOutputStream openOutput(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}
	
	public synchronized FileInputStream openIfFresh(String url, Date validity) {
		File file = fileFor(url);
		// Fresh means no validity date was given, or the file's modification time is less than
		// 240000 ms (4 minutes) before validity; a file stamped after validity also passes.
		// Example: validity 12:00:00 with a file stamped 11:57:00 gives 180000, so it opens; a
		// file stamped 11:55:00 gives 300000, misses, and logs "Cache miss by 300 seconds".
		if (file.exists() && (validity==null || ((validity.getTime()-file.lastModified())<240000))) {
			// Can still return null if the file cannot be opened.
			return openStream(file);
		}
		if (file.exists()) {
			long age = file.lastModified();
			// validity is non-null here, because when the file exists a null validity takes the
			// branch above.
			long valid = validity.getTime();
			SimpleDateFormat dateFormatZulu = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
			dateFormatZulu.setTimeZone(TimeZone.getTimeZone("UTC"));
			Log.d("RedSky", String.format("Cache miss by %d seconds (%s - %s)", (valid-age)/1000, dateFormatZulu.format(new Date(age)), dateFormatZulu.format(validity)));
		} else {
			Log.d("RedSky", "File not found in cache");
		}
		return null;
	}
	
	public synchronized void evictOlderThan(long maxAge) {
		File files[] = folder.listFiles();
		// Delete files older than maxAge or dated in the future
		long today = new Date().getTime();
		for (File file: files) {
			long age = today-file.lastModified();
			if ((age > maxAge || age < 0) && !file.delete()) {
				Log.e("RedSky", "Failed to delete file " + file.getName());
			}
		}
	}
	
	/**
	 * A null frame is ignored. Any existing file for the URL is deleted before the new PNG is
	 * written; PNG is lossless, so the quality argument of 100 has no effect.
	 */
	public synchronized void put(Bitmap frame, String url, Date timestamp) {
		if (frame != null) {
			File cache = fileFor(url);
			if (cache.exists() && !cache.delete()) {
				Log.e("RedSky", "Failed to delete file " + cache.getName());
			}
			try {
				FileOutputStream out = openOutput(cache);
				try {
					frame.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						Log.e("RedSky", "Failed to close file " + cache.getName());
					}
				}
				// Stamping comes after the stream is closed, so no later write changes the time. A
				// timestamp at or before the epoch, such as MapDefaults.minDate, keeps the write
				// time, which openIfFresh then treats as the frame's time.
				if (timestamp.getTime() > 0 && !cache.setLastModified(timestamp.getTime())) {
					Log.e("RedSky", "Failed to set last modified time on file " + cache.getName());
				}
			} catch (FileNotFoundException e) {
				// The frame is simply not cached
			}
		}
	}
}
