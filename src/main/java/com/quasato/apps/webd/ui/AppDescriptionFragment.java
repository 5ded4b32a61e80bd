/*
 * Shows the app description screen by inflating its layout; the fragment keeps no state.
 */
package com.quasato.apps.webd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasato.apps.webd.R;

/*
* Fragment showing the app description screen.
*
* */

public class AppDescriptionFragment extends android.support.v4.app.Fragment {

    public AppDescriptionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so root layout attributes in the layout file are not applied
        // from a container.
        return inflater.inflate(R.layout.app_description_screen, null);
    }

}
