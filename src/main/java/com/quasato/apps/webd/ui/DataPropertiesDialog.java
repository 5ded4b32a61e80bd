/*
 * Shows a small dialog with the name, type, path and optional size of a stored data file.
 * newInstance writes the values into static fields before returning a new dialog, and onCreateView
 * reads them. Every instance therefore shows whatever values were passed last.
 */
package com.quasato.apps.webd.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.utils.FileUtils;

import java.io.File;

/**
 * A dialog fragment displaying simple information about file data.
 *
 */

public class DataPropertiesDialog extends DialogFragment {
    /**
     * Static, so they are shared by all instances and are not kept in the fragment arguments.
     */
    static String fileType;
    static String filePath;
    static String fileSize;
    TextView fileNameView;
    TextView fileTypeView;
    TextView filePathView;
    TextView fileSizeView;
    String TAG = "DataInformationDialog";

    public DataPropertiesDialog() {

    }

    /**
     * Create a new instance of our data information dialog
     */
    public static DataPropertiesDialog newInstance(String path, String type, String size) {

        fileType = type;
        filePath = path;
        fileSize = size;
        return new DataPropertiesDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown as a dialog, it drops the title bar; embedded as a plain fragment, it joins the
        // options menu instead.
        if (getShowsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_properties_view, container, false);
        fileNameView = (TextView) view.findViewById(R.id.file_name);
        fileTypeView = (TextView) view.findViewById(R.id.file_type);
        filePathView = (TextView) view.findViewById(R.id.file_path);
        fileSizeView = (TextView) view.findViewById(R.id.file_size);

        // A null size hides the size row entirely.
        if (fileSize == null) {
            fileSizeView.setVisibility(View.GONE);
        } else {
            fileSizeView.setText("File size: " + fileSize);
        }
        filePathView.setText("File path: " + filePath);
        fileTypeView.setText("File type: " + fileType);

        if (filePath != null) {
            // Keeps the text after the last separator, then drops everything up to the first
            // underscore and then up to the next one. For /d/12_34_page.html.gz this gives
            // 12_34_page.html.gz, then 34_page.html.gz, then page.html.gz, which is passed to
            // stripCompressionSuffix. With no underscore, indexOf gives -1, so nothing is dropped.
            String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
            String zippedFile = fileName.substring(fileName.indexOf("_") + 1);
            zippedFile = zippedFile.trim();
            String justFile;

            if (zippedFile != null) {
                justFile = zippedFile.substring(zippedFile.indexOf("_") + 1);
                justFile = justFile.trim();
            } else {
                justFile = zippedFile;
            }
            fileNameView.setText("File name: " + FileUtils.stripCompressionSuffix(justFile));
        } else {
            fileNameView.setText("File Name: ");
        }
        return view;
    }
}
