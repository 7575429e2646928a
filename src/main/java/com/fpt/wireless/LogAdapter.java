/*
 * Binds system log rows from a cursor into a two-column list item. newView inflates the row and
 * attaches a RowHolder as its tag. bindView, which also runs for recycled rows, fetches that
 * holder and lets populateRow copy the datetime and message columns, coloring both by the error
 * flag.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Shows a system log entry in two columns: date time, and message
public class LogAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    public LogAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // The cast requires the context passed in to be an Activity.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing parent with attachToRoot false lets the layout params resolve against the list
        // without adding the row to it; the adapter's list does that.
        View row = inflater.inflate(R.layout.log_listitem, parent, false);
        RowHolder rowHolder = new RowHolder(row);
        // Storing the holder as the tag lets bindView reuse the looked-up TextViews instead of
        // calling findViewById for every row.
        row.setTag(rowHolder);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        RowHolder rowHolder = (RowHolder)row.getTag();
        rowHolder.populateRow(cursor);
    }

    // Holds the system log entry columns and row
    private static class RowHolder {
        Context context;
        TextView tvDateTime;
        TextView tvMessage;

        public RowHolder(View row) {
            // The row's context is kept so that colors can be resolved at bind time.
            context = row.getContext();
            tvDateTime = (TextView)row.findViewById(R.id.tvDateTime);
            tvMessage = (TextView)row.findViewById(R.id.tvMessage);
        }

        public void populateRow(Cursor cursor) {
            // One color is chosen per row and applied to both columns. An error value of exactly 1
            // gives InvalidItem, and any other value, such as 0, gives Black.
            int textColor;

            // Error entries are shown in the invalid item color
            if (cursor.getInt(cursor.getColumnIndex("error")) == 1) {
                textColor = context.getResources().getColor(R.color.InvalidItem);
            } else {
                textColor = context.getResources().getColor(R.color.Black);
            }
            // The datetime text is shown as stored in the cursor, with no formatting.
            tvDateTime.setText(cursor.getString(cursor.getColumnIndex("datetime")));
            tvDateTime.setTextColor(textColor);
            tvMessage.setText(cursor.getString(cursor.getColumnIndex("message")));
            tvMessage.setTextColor(textColor);
        }
    }
}
