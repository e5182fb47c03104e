/*
 * Cursor adapter for news rows that adds a thumbnail after the normal column binding. Bitmaps are
 * cached in memory per news remoteId. A row without a cached bitmap first gets a rounded default
 * built in the constructor. It then uses the stored thumbnail blob if there is one. Otherwise,
 * when online, it starts a NewsImageLoadTask for an image not yet fetched.
 */
package com.allanex.maengelreport.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allanex.maengelreport.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NewsCursorAdapter extends SimpleCursorAdapter{

	private Context context;
	/**
	 * Maps news remoteId to decoded bitmap; the key "default" holds the placeholder.
	 */
	private final Map<String, Bitmap> cacheMap;
	
	public NewsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		cacheMap = new HashMap<String, Bitmap>();
		// If the asset cannot be opened, no "default" entry exists and rows without an image get a
		// null bitmap.
		try (InputStream ins = context.getAssets().open("image_news_default.png")) {
			Bitmap thumb = BitmapFactory.decodeStream(ins);
			
			cacheMap.put("default", ImageHelper.getRoundedCornerThumb(thumb,50,50, context));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Cursor cursor = getCursor();
		// Puts the cursor on this row before its columns are read for the image.
		cursor.moveToPosition(position);

		ImageView iv = (ImageView) row.findViewById(R.id.newsItemImage);
		
		String newsRemoteId = cursor.getString(cursor
				.getColumnIndex("remoteId"));
		
		if (cacheMap.containsKey(newsRemoteId)) {
			iv.setImageBitmap(cacheMap.get(newsRemoteId));
		} else {
			// Set first so the row never keeps a recycled row's picture when nothing else is
			// found.
			iv.setImageBitmap(cacheMap.get("default"));
			byte[] imageData = cursor.getBlob(cursor.getColumnIndex("thumbData"));
			if (imageData != null) {
				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				cacheMap.put(newsRemoteId, image);
				iv.setImageBitmap(image);
			} else {
				String imageRemoteId = cursor.getString(cursor.getColumnIndex("imageId"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
				// A download starts only when the row names an image id but has no image URL yet;
				// offline, nothing starts, and the check repeats the next time the row is drawn.
				if (imageRemoteId != null && imageUrl == null) {
					NewsImageLoadTask imageLoadTask = new NewsImageLoadTask(newsRemoteId, imageRemoteId, context);
					if (ConnectionHelper.isOnline(context)) {
						imageLoadTask.execute();
					}
				}	
			}
		
		}
		return row;
	}	
	
}
