/*
 * Loads album cover art for an album id from the Android media store's album-art content URI and
 * decodes it into a Bitmap. It returns null when the provider has no file for that id or the
 * stream cannot be opened.
 */
package com.cytevo.component.fileChooser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArtLoader {
	
	private static Bitmap cachedBitmap;
	
	private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
	private static final Uri albumArtUriFallback = Uri.parse("content://media/external/audio/albumart");
    // 解码设置
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
    static {
    	sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    	sBitmapOptions.inDither = false;
    }
    private static final String externalContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
    // 缓存处理忽略
	public static  Bitmap loadAlbumArt(Context context, long songId,
			long albumId, boolean isSmall, boolean getCached) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		ContentResolver res = context.getContentResolver();
		// 传递的是albumid，用来得到连接的专辑封面uri
		Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
		
		Bitmap bm = null;
		if (uri != null && res != null) {
			InputStream is = null;
			try {
				is = res.openInputStream(uri);
				if (is != null) {
					// Decodes with a fresh default Options object; decodeStream yields null when
					// the bytes are not an image, and that null is returned as is.
					bm = BitmapFactory.decodeStream(is, null, options);
					return bm;
				}
				
			} catch (FileNotFoundException ex) {
				return null;
			} finally {
				// Runs after the return above too, so the stream is closed on success, on a
				// missing file and when other exceptions are thrown.
				if(is !=null) try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
}
