/*
 * A ViewPager adapter that builds one full-screen TouchImageView per cursor row and starts a
 * BackgroundImageLoader to fill it. Column indices are looked up once in the constructor. The
 * "new" flag passed to each loader depends on the cursor's new column and on two public ID lists:
 * loadedPhotoIDs, which this adapter fills, and viewedPhotoIDs.
 */
package com.fpt.wireless;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fpt.wireless.CommonCode.BackgroundImageLoader;
import com.fpt.wireless.Controls.TouchImageView;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
	private Context context;
	private Cursor photos;
	public ArrayList<Integer> loadedPhotoIDs;
	public ArrayList<Integer> viewedPhotoIDs;
	private int photoIndex;
	private int cameraIndex;
	private int hdIndex;
	private int newIndex, archiveIndex;
	/**
	 * The position most recently instantiated. ViewPager also builds neighbouring pages, so this
	 * need not be the page on screen.
	 */
	public int position;

	public PhotoPagerAdapter(Context context, Cursor photos) {
		this.context = context;
		this.photos = photos;
		// Column indices are resolved once for reuse. getColumnIndex returns -1 for a missing
		// column.
		photoIndex = photos.getColumnIndex("_id");
		cameraIndex = photos.getColumnIndex("camera_id");
		hdIndex = photos.getColumnIndex("hi_res");
		newIndex = photos.getColumnIndex("new");
		archiveIndex = photos.getColumnIndex("archive");
		loadedPhotoIDs = new ArrayList<Integer>();
		viewedPhotoIDs = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		return photos.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.position = position;
		TouchImageView imageView = new TouchImageView(container.getContext());

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		loadPhoto(imageView, position);

		container.addView(imageView, lp);

		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((TouchImageView) object);
	}

	public void loadPhoto(TouchImageView imageView, int position) {
		photos.moveToPosition(position);

		// Skips loading when the position lies past the last row.
		if (!photos.isAfterLast()) {
			int photoID = photos.getInt(photoIndex);
			int cameraID = photos.getInt(cameraIndex);
			boolean hiRes = (photos.getInt(hdIndex) == 1);
			boolean newImage;
			boolean archived;

			// Treated as new only if flagged new and not both viewed and loaded before in this session
			if (photos.getInt(newIndex) == 1
					&& (!viewedPhotoIDs.contains(photoID) || !loadedPhotoIDs
							.contains(photoID)))
				newImage = true;
			else
				newImage = false;

			// Whether photo is flagged as archived
			if (photos.getInt(archiveIndex) == 1)
				archived = true;
			else
				archived = false;

			BackgroundImageLoader loader = new BackgroundImageLoader(cameraID,
					photoID, hiRes, newImage, archived, imageView,
					1);
			loader.execute();

			// Remember new photos that have been loaded
			if (photos.getInt(newIndex) == 1
					&& !loadedPhotoIDs.contains(photoID))
				loadedPhotoIDs.add(photoID);
		}
	}
}
