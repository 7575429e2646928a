/*
 * Callback contract for tab fragments that handle a selected integer menu item.
 */
package com.fpt.wireless.CommonCode;

public interface TabFragment {
    void onMenuItemSelected(int item);
}
