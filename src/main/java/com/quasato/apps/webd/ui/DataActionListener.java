package com.quasato.apps.webd.ui;

/**
 * An interface communication back and forth with data related observables.
 */

public interface DataActionListener {

    public void onTypeChanged(String contentType);

    public void onPathChanged(String contentPath);

    /**
     * isResponse tells whether the size belongs to response data rather than request data.
     */
    public void onSizeKnown(long dataSize, boolean isResponse);

    public int getCount();
}
