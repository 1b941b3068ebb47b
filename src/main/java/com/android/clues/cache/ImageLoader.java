/*
 * Loads images by URL into ImageView controls. A memory-cache hit is shown at once; otherwise one
 * of three pool threads reads the file from disk or downloads it over HTTP, decodes it, caches the
 * bitmap and posts it to the main thread through the handler. Downloads go to a .part file that is
 * renamed to the cached name only after the copy finishes, and on an exception the .part file is
 * deleted, so an interrupted download leaves no file under the cached name.
 */
package com.android.clues.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.clues.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：后台下载，内存和文件缓存，在主线程显示；下载失败时不改变控件
 */
public class ImageLoader {

	/**
	 * Shared by all instances; the capacity is one eighth of the heap limit in bytes, and sizeOf
	 * counts each bitmap's bytes, e.g. a 100x100 ARGB_8888 bitmap costs 40000.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler;

	public ImageLoader(Context context) {
		// Bound to the main looper so show runs on the UI thread while loading happens on a pool
		// thread.
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * @param loading 下载期间显示的图，null为不显示
	 * @param asBackground true时设为控件背景，否则设为控件图片
	 * @param sampleSize 解码时的缩小倍数，1为原图
	 */
	public void DisplayImage(final String url, final ImageView imageView, Drawable loading,
			final boolean asBackground, final int sampleSize) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			show(imageView, bitmap, asBackground);
			return;
		}
		if (loading != null) {
			imageView.setImageDrawable(loading);
		}
		// A failed load posts nothing, so the view keeps the loading drawable or whatever it
		// already showed.
		executor.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap loaded = load(url, sampleSize);
				if (loaded != null) {
					memoryCache.put(url, loaded);
					handler.post(new Runnable() {

						@Override
						public void run() {
							show(imageView, loaded, asBackground);
						}
					});
				}
			}
		});
	}

	private static void show(ImageView imageView, Bitmap bitmap, boolean asBackground) {
		if (asBackground) {
			imageView.setBackground(new BitmapDrawable(imageView.getResources(), bitmap));
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static Bitmap load(String url, int sampleSize) {
		File dir = new File(FileManager.getSaveFilePath());
		// The file name is the URL's hashCode in hex, so the same URL maps to the same file across
		// runs.
		File file = new File(dir, Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			File part = new File(dir, file.getName() + ".part");
			try {
				dir.mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				try {
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(part);
					byte[] buffer = new byte[4096];
					int count;
					while ((count = is.read(buffer)) > 0) {
						os.write(buffer, 0, count);
					}
					os.close();
					is.close();
				} finally {
					conn.disconnect();
				}
				if (!part.renameTo(file)) {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				part.delete();
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inSampleSize 2 a 400x400 image decodes as 200x200; the file on disk stays full
		// size.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
