/*
 * Edits the connection and read timeouts kept in the default shared preferences, using two number
 * fields and OK and Cancel buttons. onCreateView fills the fields from saved instance state or, on
 * first show, from the preferences, with 10 as the default for each. OK parses both fields,
 * rejects negatives and writes both values before dismissing.
 */
package com.quasato.apps.webd.ui;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quasato.apps.webd.R;

public class TimeoutSettingsDialog extends DialogFragment {
    SharedPreferences preferences;
    /**
     * Values loaded when the view was created. onSaveInstanceState saves these rather than the
     * current field text, so unconfirmed edits are not what gets restored.
     */
    int readTimeout;
    int connectionTimeout;

    public TimeoutSettingsDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown as a dialog, it drops the title bar; embedded as a plain fragment, it takes part
        // in the options menu.
        if (getShowsDialog()) {
            setStyle(STYLE_NO_TITLE, 0);
        } else {
            setHasOptionsMenu(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.timeout_layout, container, false);

        Spinner presetsSpinner = (Spinner) v.findViewById(R.id.throttle_presets_spinner);
        final EditText connectionTimeoutEdit = (EditText) v.findViewById(R.id.connection_timeout_value);
        final EditText readTimeoutEdit = (EditText) v.findViewById(R.id.read_timeout_value);

        Button okButton = (Button) v.findViewById(R.id.button_ok);
        Button cancelButton = (Button) v.findViewById(R.id.button_cancel);

        if (savedInstanceState != null) {
            connectionTimeout = savedInstanceState.getInt("connection_timeout");
            readTimeout = savedInstanceState.getInt("read_timeout");

            connectionTimeoutEdit.setText(String.valueOf(connectionTimeout));
            readTimeoutEdit.setText(String.valueOf(readTimeout));
        } else {
            // 10 is used for either timeout that has never been saved.
            connectionTimeout = preferences.getInt("connection_timeout", 10);
            readTimeout = preferences.getInt("read_timeout", 10);

            readTimeoutEdit.setText(String.valueOf(readTimeout));
            connectionTimeoutEdit.setText(String.valueOf(connectionTimeout));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without changing the stored timeouts.
                TimeoutSettingsDialog.this.dismissAllowingStateLoss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = preferences.edit();

                // An empty field is stored as 0 rather than rejected. Text that is no int, such as
                // a number too large for one, shows a toast and keeps the dialog open.
                int userEnteredConnectionTimeout;
                int userEnteredReadTimeout;
                try {
                    userEnteredConnectionTimeout = TextUtils.isEmpty(connectionTimeoutEdit.getText().toString().trim()) ? 0 : Integer.valueOf(connectionTimeoutEdit.getText().toString().trim());
                    userEnteredReadTimeout = TextUtils.isEmpty(readTimeoutEdit.getText().toString().trim()) ? 0 : Integer.valueOf(readTimeoutEdit.getText().toString().trim());
                } catch (NumberFormatException exception) {
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Zero passes, so an emptied field is accepted. A value such as -5 parses but is
                // rejected here with a toast, and nothing is written.
                if (userEnteredConnectionTimeout < 0) {
                    Toast.makeText(getActivity(), "invalid connection timeout value", Toast.LENGTH_SHORT).show();
                } else if (userEnteredReadTimeout < 0) {
                    Toast.makeText(getActivity(), "invalid read timeout value", Toast.LENGTH_SHORT).show();
                } else {

                    // Both values go through one editor and one apply.
                    editor.putInt("connection_timeout", userEnteredConnectionTimeout);
                    editor.putInt("read_timeout", userEnteredReadTimeout);

                    editor.apply();

                    TimeoutSettingsDialog.this.dismissAllowingStateLoss();
                }
            }
        });


        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the loaded values held in the fields of the dialog, not whatever is currently
        // typed.
        outState.putInt("connection_timeout", connectionTimeout);
        outState.putInt("read_timeout", readTimeout);
    }
}
