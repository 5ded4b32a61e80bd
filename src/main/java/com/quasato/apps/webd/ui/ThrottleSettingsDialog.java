/*
 * Lets the user set network throttling values (upload and download speed, latency and MTU) either
 * from spinner presets or as custom entries, and stores them in the default shared preferences.
 * Four parallel arrays map each spinner position to its values, with index 0 holding the custom
 * set. The selection listener copies the chosen column into the text fields and locks them unless
 * the custom entry is chosen. OK validates the fields and writes the position and all four
 * numbers. onSaveInstanceState and onCreateView carry the selection and custom values across
 * configuration changes.
 */
package com.quasato.apps.webd.ui;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quasato.apps.webd.R;

public class ThrottleSettingsDialog extends DialogFragment {

    Spinner presetsSpinner;
    EditText uploadSpeedEdit;
    EditText downloadSpeedEdit;
    EditText mtuEdit;
    EditText latencyEdit;

    String TAG = "ThrottleSettingsDialog";

    /**
     * Position 1, the first preset, is used until a stored or restored selection replaces it.
     */
    int selectedPosition = 1;

    int uploadSpeedValue;
    int downloadSpeedValue;
    int mtuValue;
    int latencyValue;

    // Index 0 holds the custom values, the other indices the presets of the spinner
    int[] mtuPresets = new int[]{
            0,
            576,
            576,
            1500,
            1500,
            1500,
            1500,
    };

    /**
     * Same layout as mtuPresets: position 3, for example, gives download 1500, upload 750, latency
     * 40 and MTU 1500.
     */
    int[] downloadSpeedPresets = new int[]{
            0,
            50,
            450,
            1500,
            4000,
            2000,
            30000,
    };

    int[] uploadSpeedPresets = new int[]{
            0,
            20,
            150,
            750,
            3000,
            1000,
            15000,
    };

    int[] latencyPresets = new int[]{
            0,
            500,
            150,
            40,
            20,
            5,
            2,
    };

    /**
     * Keys for the instance-state Bundle. The preferences use their own keys ("custom", "mtu",
     * "download_speed", "upload_speed", "latency"), so the two sets must not be mixed up.
     */
    String mtuKey = "entered_mtu";
    String uploadSpeedKey = "upload_speed";
    String downloadSpeedKey = "download_speed";
    String latencyKey = "latency";
    String selectedPositionKey = "selected_position";

    SharedPreferences preferences;

    public ThrottleSettingsDialog() {

    }

    /**
     * Preset values are shown read-only: the field can no longer take focus, so it cannot be typed
     * into.
     */
    public void lockEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setCursorVisible(false);
    }

    /**
     * Being focusable in touch mode also makes the field focusable again, which reverses
     * lockEditText.
     */
    public void unlockEditText(EditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.setCursorVisible(true);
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
        View v = inflater.inflate(R.layout.throttle_layout, container, false);

        presetsSpinner = (Spinner) v.findViewById(R.id.throttle_presets_spinner);
        uploadSpeedEdit = (EditText) v.findViewById(R.id.upload_speed_value);
        downloadSpeedEdit = (EditText) v.findViewById(R.id.download_speed_value);
        latencyEdit = (EditText) v.findViewById(R.id.latency_value);
        mtuEdit = (EditText) v.findViewById(R.id.mtu_value);

        Button okButton = (Button) v.findViewById(R.id.button_ok);
        Button cancelButton = (Button) v.findViewById(R.id.button_cancel);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(selectedPositionKey);
            uploadSpeedValue = savedInstanceState.getInt(uploadSpeedKey);
            downloadSpeedValue = savedInstanceState.getInt(downloadSpeedKey);
            mtuValue = savedInstanceState.getInt(mtuKey);
            latencyValue = savedInstanceState.getInt(latencyKey);

            // Restored custom values go into column 0 so that the custom entry shows them. The
            // fields themselves are filled from the arrays by the selection listener, not here.
            mtuPresets[0] = mtuValue;
            downloadSpeedPresets[0] = downloadSpeedValue;
            uploadSpeedPresets[0] = uploadSpeedValue;
            latencyPresets[0] = latencyValue;

            presetsSpinner.setSelection(selectedPosition);

        } else {
            // The stored "custom" preference is the spinner position, not a flag. Custom values
            // are read only when it is 0, since presets are rebuilt from the arrays.
            selectedPosition = preferences.getInt("custom", 1);

            if (selectedPosition == 0) {
                mtuValue = preferences.getInt("mtu", 0);
                downloadSpeedValue = preferences.getInt("download_speed", 0);
                uploadSpeedValue = preferences.getInt("upload_speed", 0);
                latencyValue = preferences.getInt("latency", 0);

                mtuPresets[0] = mtuValue;
                downloadSpeedPresets[0] = downloadSpeedValue;
                uploadSpeedPresets[0] = uploadSpeedValue;
                latencyPresets[0] = latencyValue;
            }

            presetsSpinner.setSelection(selectedPosition);
        }

        presetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;

                // Guards against a negative position before it is used as an array index.
                if (position >= 0) {
                    uploadSpeedEdit.setText(String.valueOf(uploadSpeedPresets[position]));
                    downloadSpeedEdit.setText(String.valueOf(downloadSpeedPresets[position]));
                    latencyEdit.setText(String.valueOf(latencyPresets[position]));
                    mtuEdit.setText(String.valueOf(mtuPresets[position]));

                    // Any preset locks the four fields; the custom entry at 0 unlocks them for
                    // typing.
                    if (position > 0) {
                        lockEditText(uploadSpeedEdit);
                        lockEditText(downloadSpeedEdit);
                        lockEditText(mtuEdit);
                        lockEditText(latencyEdit);
                    } else {
                        unlockEditText(uploadSpeedEdit);
                        unlockEditText(downloadSpeedEdit);
                        unlockEditText(mtuEdit);
                        unlockEditText(latencyEdit);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing anything.
                ThrottleSettingsDialog.this.dismissAllowingStateLoss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    final String errorMessage = getResources().getString(R.string.settings_error);
                    SharedPreferences.Editor editor = preferences.edit();

                    String userEnteredMtu = mtuEdit.getText().toString().trim();
                    String userEnteredDownloadSpeed = downloadSpeedEdit.getText().toString().trim();
                    String userEnteredUploadSpeed = uploadSpeedEdit.getText().toString().trim();
                    String userEnteredLatency = latencyEdit.getText().toString().trim();

                    // Fields are checked in this order and only the first empty one gets an error;
                    // nothing is saved until all four hold text.
                    if (TextUtils.isEmpty(userEnteredMtu)) {
                        mtuEdit.setError(errorMessage);
                    } else if (TextUtils.isEmpty(userEnteredDownloadSpeed)) {
                        downloadSpeedEdit.setError(errorMessage);
                    } else if (TextUtils.isEmpty(userEnteredUploadSpeed)) {
                        uploadSpeedEdit.setError(errorMessage);
                    } else if (TextUtils.isEmpty(userEnteredLatency)) {
                        latencyEdit.setError(errorMessage);
                    } else {
                        // Text that is not a number, or is out of int range, throws
                        // NumberFormatException, which is caught below as a toast with the dialog
                        // left open.
                        int enteredMtu = Integer.valueOf(userEnteredMtu);
                        int enteredDownloadSpeed = Integer.valueOf(userEnteredDownloadSpeed);
                        int enteredUploadSpeed = Integer.valueOf(userEnteredUploadSpeed);
                        int enteredLatency = Integer.valueOf(userEnteredLatency);

                        // The values are saved for presets too, so readers of the preferences get
                        // the numbers in effect along with the position they came from.
                        editor.putInt("custom", selectedPosition);
                        editor.putInt("mtu", enteredMtu);
                        editor.putInt("download_speed", enteredDownloadSpeed);
                        editor.putInt("upload_speed", enteredUploadSpeed);
                        editor.putInt("latency", enteredLatency);

                        // apply writes asynchronously, so the dialog can close at once.
                        editor.apply();

                        ThrottleSettingsDialog.this.dismissAllowingStateLoss();
                    }
                } catch (Resources.NotFoundException exception) {
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException exception) {
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        return v;
    }

    /**
     * Saves values to bundle so that they survive config changes
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only custom values need saving; for presets the fields are refilled from the arrays on
        // restore. Custom fields that do not all hold numbers are not saved and restore as 0.
        if (selectedPosition == 0) {
            try {
                int mtu = Integer.valueOf(mtuEdit.getText().toString());
                int uploadSpeed = Integer.valueOf(uploadSpeedEdit.getText().toString());
                int downloadSpeed = Integer.valueOf(downloadSpeedEdit.getText().toString());
                int latency = Integer.valueOf(latencyEdit.getText().toString());

                outState.putInt(mtuKey, mtu);
                outState.putInt(uploadSpeedKey, uploadSpeed);
                outState.putInt(downloadSpeedKey, downloadSpeed);
                outState.putInt(latencyKey, latency);
            } catch (NumberFormatException exception) {
            }
        }

        // Saved for every selection so the spinner returns to the same entry.
        outState.putInt(selectedPositionKey, selectedPosition);
    }

}
