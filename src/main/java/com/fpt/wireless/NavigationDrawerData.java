/*
 * Describes one navigation drawer entry, which is either a section header or a selectable item
 * with an icon and an id. The caption is looked up from a string resource when the entry is built,
 * so the text is fixed at that moment. getData builds the fixed menu in display order, and
 * NavigationDrawerAdapter relies on that order for positions.
 */
package com.fpt.wireless;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerData
{
    // Item types
    public final static int itHeader = 1;
    public final static int itItem = 2;

    // Hard-coded id values for ease of use
    public final static int idHome = 0;
    public final static int idViewPhotos = 1;
    public final static int idStatusRpt = 2;
    public final static int idCameraSettings = 3;
    public final static int idCameraMgt = 4;
    public final static int idMobileSettings = 5;
    public final static int idAbout = 6;
    public final static int idLog = 7;
    public final static int idActivateCamera = 8;
    public final static int idHelpPage = 9;
    public final static int idInfoPage = 10;

    public int ItemType;
    public String Caption;
    public int ImgResID;
    public int ItemID;

    /**
     * The resulting positions are 0 home, 1 header, 2 camera management, 3 activate camera, 4
     * header, 5 mobile settings, 6 help and 7 info.
     */
    public static List<NavigationDrawerData> getData()
    {
        List<NavigationDrawerData> dataList = new ArrayList<NavigationDrawerData>();

        dataList.add(new NavigationDrawerData(itItem, R.string.title_home, R.drawable.ic_home, idHome));

        dataList.add(new NavigationDrawerData(itHeader, R.string.header_cameras));

        dataList.add(new NavigationDrawerData(itItem, R.string.title_camera_mgt, R.drawable.ic_camera_manage, idCameraMgt));
        dataList.add(new NavigationDrawerData(itItem, R.string.title_activate_camera, R.drawable.ic_camera_activate, idActivateCamera));

        dataList.add(new NavigationDrawerData(itHeader, R.string.app_name));

        dataList.add(new NavigationDrawerData(itItem, R.string.title_mobile_settings, R.drawable.ic_mobile_settings, idMobileSettings));
        dataList.add(new NavigationDrawerData(itItem, R.string.title_help_page, R.drawable.ic_action_help, idHelpPage));
        dataList.add(new NavigationDrawerData(itItem, R.string.title_info_page, R.drawable.ic_action_info, idInfoPage));

        return dataList;

    }

    public NavigationDrawerData(int itemType, int captionResID, int imgResID, int itemID)
    {
        this.ItemType = itemType;
        // Requires FPTApplication.getAppContext to return a context already when the entry is
        // built.
        this.Caption = FPTApplication.getAppContext().getResources().getString(captionResID);
        this.ImgResID = imgResID;
        this.ItemID = itemID;
    }

    public NavigationDrawerData(int itemType, int captionResID)
    {
        // Header entries get icon 0 and ItemID -1.
        this(itemType, captionResID, 0, -1);
    }

    public boolean isHeader()
    {
        return (this.ItemType == itHeader);
    }

    public boolean isItem()
    {
        return (this.ItemType == itItem);
    }
}
