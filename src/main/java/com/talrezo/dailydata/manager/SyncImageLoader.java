/*
 * Loads images in the background for callers that tag each request with an integer index, using
 * the app cache directory as a disk cache. Each file is named by the MD5 of its URL plus the URL's
 * extension. downImage starts one InflateImageTask per index and records that index in downTask,
 * so repeated requests for an index still in flight are ignored. The task returns a file Uri,
 * either for a cached file or for a freshly downloaded bitmap written as PNG. onPostExecute hands
 * the Uri, or an error, to the single listener and then frees the index for later requests.
 */
package com.talrezo.dailydata.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.dailydata.utils.DataNetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SyncImageLoader {

	private OnImageLoadListener mImageLoadListener;
	private String cachePath;
	private Context ctx;
	/**
	 * Indices with a task still running. It is a Vector so that each add, remove and contains is
	 * synchronized, because onPostExecute removes entries outside the synchronized downImage.
	 */
	private Vector<Integer> downTask = new Vector<Integer>();
	
	public interface OnImageLoadListener {
		
		public void onImageLoad(Integer indexId, Object object);

		public void onError(Integer indexId);
	}
	
	public SyncImageLoader(Context context, OnImageLoadListener onImageLoadListener) {

		mImageLoadListener = onImageLoadListener;		
		ctx = context;
		File cacheDir = context.getCacheDir();
		cachePath = cacheDir.getPath();
	}

	/**
	 * 下载图片，回调方法为onImageLoad，失败时为onError
	 * 
	 * @param indexId
	 *            回调方法的第一个参数。主要用于区别某项图片
	 * @param imageUrl
	 *            图片下载地址
	 */
	public synchronized void downImage(int indexId, String imageUrl) {
		
		// Requests are deduplicated by index only, so a second call with the same index but a
		// different URL is dropped while the first is running.
		if (!downTask.contains(indexId)) {
			new InflateImageTask().execute(indexId, imageUrl);
			downTask.add(indexId);	
		}
	}

	/**
	 * 异步加载图片
	 */
	class InflateImageTask extends AsyncTask<Object, Object, Object> {
		
		int indexId;
		String url;

		/**
		 * 异步加载图片。如果缓存中没有，则下载图片并保存到缓存目录
		 */
		@Override
		protected Object doInBackground(Object... params) {
			
			// These fields carry the request into onPostExecute, and the casts rely on execute
			// being called with the index first and the URL second.
			indexId = (Integer) params[0];
			url = (String) params[1];
			
			Uri uri = null;
			String fileName = DataMD5.getMD5(url);
			// A suffix is kept only when the last dot follows the last slash: "a/b/pic.jpg" gives
			// ".jpg", while "a.b/pic" gives "".
			String suffix = url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "";
			fileName += suffix;
			File iconFile = new File(cachePath, fileName);		
			if (iconFile.exists()) {
				
				uri = Uri.fromFile(iconFile);
			} else {				
				Bitmap mBitmap = null;								
				try {
					DataLog.debug("bmp url : " + url);
					mBitmap= DataNetUtils.getImageDataFromServerByGet(url);
				} catch (IOException e) {
					e.printStackTrace();
				}		
				// A null bitmap, from a failed download or a caught IOException, returns a null
				// Uri, which onPostExecute turns into onError.
				if (mBitmap == null) {
					return uri;
				} else {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(iconFile);
						// The image is always stored as PNG at quality 100, whatever suffix the
						// file name carries.
						mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						uri = Uri.fromFile(iconFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// The partly written file is deleted, because otherwise the exists() check
						// above would return it as a cached hit on the next request.
						iconFile.delete();
					} finally {
						if (fos != null) {
						
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}				
			}
			return uri;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			if (result == null) {
				mImageLoadListener.onError(indexId);
			} else {
				mImageLoadListener.onImageLoad(indexId, result);
			}
			// The index is freed only after the callback. Passing an Integer object selects
			// Vector.remove(Object) rather than remove(int), which would remove by position.
			downTask.remove(new Integer(indexId));
		}
	}
}
