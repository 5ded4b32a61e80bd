package com.quasato.apps.webd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasato.apps.webd.R;

/**
 * Fragment for displaying 'no root' message.
 */
public class NoRootFragment extends android.support.v4.app.Fragment {
    /**
     * @param inflater the inflater
     * @param container the container
     * @param savedInstanceState the saved instance state
     * @return the view to display
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflated without a parent, so the layout_* attributes on the layout's root are not
        // applied from a container.
        View noRootView = inflater.inflate(R.layout.no_root_screen, null);

        return noRootView;
    }
}
