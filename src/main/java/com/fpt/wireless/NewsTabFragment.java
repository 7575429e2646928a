/*
 * Web tab that loads the portal's /mobile/news page.
 */
package com.fpt.wireless;

public class NewsTabFragment extends WebTabFragment {

    public NewsTabFragment() {
        super("/mobile/news");
    }
}
