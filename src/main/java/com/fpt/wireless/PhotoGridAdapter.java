/*
 * Shows cursor rows of photos as grid cells, each with a thumbnail inside a coloured border.
 * Column indexes are resolved once in the constructor. bindView reads each row's flags, checks
 * whether the row's cursor position is in selectedPositions, and passes everything to the cell
 * holder. The holder sets the border colour and starts a BackgroundImageLoader for the image.
 * Refresh swaps in a new selection list and triggers a rebind.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fpt.wireless.CommonCode.BackgroundImageLoader;
import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.Utilities;

import java.util.ArrayList;

public class PhotoGridAdapter extends CursorAdapter
{
    public INotifyEvent callback = null;
    public int imageWidth, imageHeight;
    private LayoutInflater inflater;
    /**
     * Resolved from the cursor passed to the constructor, so any cursor used later must have these
     * columns at the same indexes.
     */
    private int photoIndex, cameraIndex, hdIndex, newIndex, archiveIndex;
    public int oneDP;
    /**
     * Holds cursor positions rather than photo ids. The caller's list is kept by reference.
     */
    private ArrayList<Integer> selectedPositions;

    public PhotoGridAdapter(Context context, Cursor photos, int flags, ArrayList<Integer> positions, int imageW, int imageH)
    {
        super(context,photos,flags);
        selectedPositions = positions;

        // Converts the requested dip sizes to pixels once, and every cell uses them.
        imageWidth = Utilities.DIPtoPixels(imageW);
        imageHeight = Utilities.DIPtoPixels(imageH);

        // The context must be an Activity, because of this cast.
        inflater = ((Activity) context).getLayoutInflater();
        photoIndex = photos.getColumnIndex("_id");
        cameraIndex = photos.getColumnIndex("camera_id");
        hdIndex = photos.getColumnIndex("hi_res");
        newIndex = photos.getColumnIndex("new");
        archiveIndex = photos.getColumnIndex("archive");
        oneDP = Utilities.DIPtoPixels(1);
    }

    /**
     * notifyDataSetChanged rebinds the visible cells, so their borders pick up the new selection.
     */
    public void Refresh(ArrayList<Integer> positions)
    {
        selectedPositions = positions;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor photos, ViewGroup parent)
    {
        // Only inflates the cell and attaches its holder; all the data is filled in by bindView.
        final View cell = inflater.inflate(R.layout.photo_cell, parent, false);
        final ItemHolder itemHolder = new ItemHolder(cell);
        cell.setTag(itemHolder);

        return cell;
    }

    @Override
    public void bindView(View cell, Context context, Cursor photos)
    {
        // The int position is autoboxed and compared with equals; this is a linear search on every
        // bind.
        boolean selected = selectedPositions.contains(photos.getPosition());

        final ItemHolder itemHolder = (ItemHolder) cell.getTag();
        // A flag column counts as true only when it holds exactly 1.
        itemHolder.populateRow(photos.getInt(cameraIndex), photos.getInt(photoIndex), (photos.getInt(hdIndex) == 1), (photos.getInt(newIndex) == 1), (photos.getInt(archiveIndex) == 1), selected);
    }

    private class ItemHolder
    {
        Context context;
        LinearLayout layoutBorder;
        ImageView imageView;

        public ItemHolder(View cell)
        {
            this.context = cell.getContext();

            layoutBorder = (LinearLayout) cell.findViewById(R.id.layoutPhotoBorder);
            imageView = (ImageView) cell.findViewById(R.id.ivPhoto);

            // set width/height
            ViewGroup.LayoutParams layoutparams = imageView.getLayoutParams();
            // The cell is sized once, when it is created, because every cell shares imageWidth and
            // imageHeight.
            if (layoutparams == null)
            {
                layoutparams = new ViewGroup.LayoutParams(imageWidth, imageHeight);
            }
            else
            {
                layoutparams.width = imageWidth;
                layoutparams.height = imageHeight;
            }
            imageView.setLayoutParams(layoutparams);
        }

        public void populateRow(int cameraID, int photoID, boolean hiRes, boolean newImage, boolean saved, boolean selected)
        {
            if (selected)
            {
                layoutBorder.setBackgroundColor(context.getResources().getColor(R.color.PhotoSelect));
            }
            else
            {
                layoutBorder.setBackgroundColor(context.getResources().getColor(R.color.PhotoBorder));
            }
            // A new loader is created and executed on every bind, including rebinds caused by
            // Refresh.
            BackgroundImageLoader ImageLoader = new BackgroundImageLoader(cameraID, photoID, hiRes, newImage, saved, imageView, 2);
            ImageLoader.execute();
        }
    }
}
