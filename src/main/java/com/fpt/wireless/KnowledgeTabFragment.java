/*
 * Web tab that loads the portal's /mobile/knowledge page.
 */
package com.fpt.wireless;

public class KnowledgeTabFragment extends WebTabFragment {

    public KnowledgeTabFragment() {
        super("/mobile/knowledge");
    }
}
