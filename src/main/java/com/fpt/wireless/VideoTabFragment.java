/*
 * Web tab that loads the portal's /mobile/videos page.
 */
package com.fpt.wireless;

public class VideoTabFragment extends WebTabFragment {

    public VideoTabFragment() {
        super("/mobile/videos");
    }
}
