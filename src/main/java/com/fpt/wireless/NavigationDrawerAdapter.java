/*
 * Renders NavigationDrawerData entries as list rows. Each row layout holds both a header part and
 * an item part, and only one of them is shown. getView reuses recycled rows through a holder
 * stored in the view tag. getID and getPosition translate between list positions and entry
 * ItemIDs, and both return -1 when there is no match.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerData>
{

    private Context context;
    int layoutResID;
    private List<NavigationDrawerData> dataList = null;

    public NavigationDrawerAdapter(Context context, int layoutResourceID, List<NavigationDrawerData> data)
    {
        super(context, layoutResourceID, data);
        this.context = context;
        this.layoutResID = layoutResourceID;
        this.dataList = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is a recycled row or null. A new row is only inflated when it is null.
        View view = convertView;

        DrawerItemHolder drawerHolder;

        if (view == null)
        {
            // The context must be an Activity; any other Context fails this cast with a
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder = new DrawerItemHolder(view);

            view.setTag(drawerHolder);
        }
        else
        {
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        NavigationDrawerData dataItem = this.dataList.get(position);
        drawerHolder.populateItem(dataItem, view);

        return view;
    }

    public int getID(int position)
    {
        // Positions outside the list return -1. Header entries also carry ItemID -1, so a -1
        // result does not show whether the position was valid.
        if (dataList.size() > position && position >= 0)
        {
            return dataList.get(position).ItemID;
        }
        else
        {
            return -1;
        }
    }

    /**
     * A linear scan that returns the first match. With the getData list,
     * getPosition(idMobileSettings), which is 5, returns position 5, and getPosition(-1) returns
     * 1, the first header.
     */
    public int getPosition(int id)
    {
        for (int i = 0; i < dataList.size(); i++)
        {
            if (id == dataList.get(i).ItemID)
            {
                return i;
            }
        }
        return -1;
    }

    private static class DrawerItemHolder
    {
        LinearLayout layoutHeader;
        TextView tvHeaderCaption;
        LinearLayout layoutItem;
        TextView tvItemCaption;
        ImageView ivItemIcon;

        public DrawerItemHolder(View row)
        {
            layoutHeader = (LinearLayout) row.findViewById(R.id.layoutHeader);
            tvHeaderCaption = (TextView) row.findViewById(R.id.tvHeaderCaption);
            layoutItem = (LinearLayout) row.findViewById(R.id.layoutItem);
            tvItemCaption = (TextView) row.findViewById(R.id.tvItemCaption);
            ivItemIcon = (ImageView) row.findViewById(R.id.ivItemIcon);
        }

        public void populateItem(NavigationDrawerData dataItem, View row)
        {
            // A recycled row may have been either kind, so both branches set both visibilities.
            // The hidden part is INVISIBLE, so it still takes up layout space.
            if (dataItem.isHeader())
            {
                layoutHeader.setVisibility(View.VISIBLE);
                layoutItem.setVisibility(View.INVISIBLE);
                tvHeaderCaption.setText(dataItem.Caption);
            }
            else
            {
                layoutHeader.setVisibility(View.INVISIBLE);
                layoutItem.setVisibility(View.VISIBLE);
                // Only item entries reach this branch; headers have ImgResID 0.
                ivItemIcon.setImageDrawable(row.getResources().getDrawable(dataItem.ImgResID));
                tvItemCaption.setText(dataItem.Caption);
            }
        }
    }

}
