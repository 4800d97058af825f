/*
 * Callback for a background load that receives the loaded RSS entries, or a notice about the
 * internet connection.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.interfaces;

import com.ixrerel.skinsforgirlforminecraftgirl.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> entries);
    void onConnectionInternet();
}
