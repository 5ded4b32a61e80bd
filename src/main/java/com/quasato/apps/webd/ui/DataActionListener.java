package com.quasato.apps.webd.ui;

/**
 * An interface communication back and forth with data related observables.
 */

public interface DataActionListener {

    /**
     * countText names the number of requests shown, for example "42 Requests".
     */
    public void onRequestCountChanged(String countText);

    public void onEntrySelected(String entryId);

    /**
     * isCurrent tells whether dataSize is the byte total of the rows a filter shows.
     */
    public void onSizeKnown(long dataSize, boolean isCurrent);

    /**
     * The uid of the app whose requests are shown, -1 for all apps.
     */
    public int getAppUid();
}
