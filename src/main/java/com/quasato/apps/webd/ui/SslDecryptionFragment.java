/*
 * Checks whether the debug CA certificate is installed and lets the user install it. Creating the
 * view shows a progress bar and starts CertInstallTask, which runs DebugCertChecker off the UI
 * thread and then reports the result to the host through Callbacks. The result also turns the
 * button into either a disabled "installed" label or an enabled install action. Tapping the button
 * calls installCertificate, which hands the bundled certificate to the system KeyChain installer.
 * onActivityResult then matches request code 20 and updates the button the same way. The callbacks
 * field points at the host activity between onAttach and onDetach, and at a shared no-op object
 * otherwise.
 */
package com.quasato.apps.webd.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.quasato.apps.webd.R;
import com.quasato.apps.webd.WebdebugApplication;
import com.quasato.apps.webd.cert.DebugCertChecker;

import java.io.IOException;
import java.io.InputStream;

import javax.security.cert.X509Certificate;

/**
 * A fragment for checking and installing the SSL decryption certificate
 */
public class SslDecryptionFragment extends android.support.v4.app.Fragment {
    /**
     * Shared no-op implementation used before attach and after detach, so callback calls made
     * late, such as from a finishing task, reach no activity.
     */
    private static Callbacks emptyCallbacks = new Callbacks() {

        @Override
        public void onCertificateInstalled() {
            // no-op
        }

        @Override
        public void onCertificateChecked(boolean installed) {
            // no-op
        }
    };
    Button installButton;
    ProgressBar progressBar;
    /**
     * Set to true only by CertInstallTask when its check finds the certificate; nothing here
     * resets it to false.
     */
    boolean certInstalled = false;
    private Callbacks callbacks = emptyCallbacks;

    public interface Callbacks {
        /**
         * Called if the check of the certificate was accomplished and returned
         * the specified result.
         *
         * @param certInstalled if true, the certificate has been installed.
         */
        void onCertificateChecked(boolean certInstalled);

        /**
         * Called if the certificate was installed.
         */
        void onCertificateInstalled();
    }

    /**
     * Installs the debug CA certificate.
     */
    public void installCertificate() {
        // The button stays hidden while the installer is pending and is shown again by the catch
        // block or by onActivityResult.
        installButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Intent installIntent = KeyChain.createInstallIntent();
        AssetManager assetManager = getResources().getAssets();
        InputStream inputStream = null;

        try {
            // AssetManager.open throws IOException when the asset is missing, so that case goes to
            // the catch block below.
            inputStream = assetManager.open("debugcert.cer");
            if (inputStream != null) {
                // Parses the asset and passes the certificate's encoded bytes, not the raw file
                // contents, as the EXTRA_CERTIFICATE value.
                X509Certificate cert = X509Certificate.getInstance(inputStream);

                byte[] certInBytes = cert.getEncoded();
                installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, certInBytes);
                installIntent.putExtra(KeyChain.EXTRA_NAME, "Debug Proxy CA");
                // Request code 20 must match the value that onActivityResult checks, or the result
                // is dropped.
                startActivityForResult(installIntent, 20);

            } else {
                // A null stream is handled the same way as a parse failure.
                throw new Exception("Error occured");
            }
        } catch (Exception e) {
            // Any failure leaves the button visible with an error label and disabled, so the
            // install cannot be retried from this screen.
            installButton.setVisibility(View.VISIBLE);
            installButton.setText(WebdebugApplication.getInstance()
                    .getResources().getText(R.string
                            .cert_installation_error));
            installButton.setEnabled(false);
            installButton.setClickable(false);
            progressBar.setVisibility(View.GONE);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying other request codes are ignored.
        if (requestCode == 20) {
            // Any result other than RESULT_OK, such as the user cancelling, restores an enabled
            // install button so the user can try again.
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks != null) {
                    callbacks.onCertificateInstalled();
                }

                progressBar.setVisibility(View.GONE);
                installButton.setVisibility(View.VISIBLE);
                installButton.setText(WebdebugApplication.getInstance()
                        .getResources().getText(R.string.cert_installed));
                installButton.setClickable(false);
                installButton.setEnabled(false);
            } else {
                installButton.setVisibility(View.VISIBLE);
                installButton.setText(WebdebugApplication.getInstance()
                        .getResources().getText(
                                R.string.install_cert));
                installButton.setEnabled(true);
                installButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when a fragment is first attached to its activity. {@link
     * #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, rather than at the first callback, when the host does not
        // implement Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement " +
                    "fragment's callbacks.");
        }
        callbacks = (Callbacks) activity;
    }

    /**
     * Creates the view and initializes all content on the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View certInstallationView = inflater.inflate(R.layout
                .ssl_decryption_screen, null);
        installButton = (Button) certInstallationView.findViewById(R.id
                .install_ca_certificate);
        progressBar = (ProgressBar) certInstallationView.findViewById(R.id
                .installing_progress);

        // Progress is shown until CertInstallTask's onPostExecute swaps in the button.
        installButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // A new task starts each time the view is created, so recreating the view repeats the
        // check.
        CertInstallTask task = new CertInstallTask();

        task.execute();

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installCertificate();
            }
        });

        return certInstallationView;
    }

    /**
     * Called when the fragment is no longer attached to its activity.  This is
     * called after { onDestroy()}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        callbacks = emptyCallbacks;
    }

    /**
     * The check runs in doInBackground; onPostExecute runs on the UI thread, which is where
     * onCheckResult touches the views. Because the class is inner, it updates whichever views the
     * fragment holds when the task finishes.
     */
    public class CertInstallTask extends
            AsyncTask<Void, Void, Void> {
        /**
         * Belongs to the task and shadows the fragment's field; a positive result is copied into
         * the fragment at the assignment inside onCheckResult.
         */
        boolean certInstalled = false;

        protected Void checkCertificate(Void... arg0) {
            // The application context, since the page may be detached before this runs.
            DebugCertChecker certChecker = new DebugCertChecker(WebdebugApplication.getInstance());
            certInstalled = certChecker.isCertificateInstalled();

            return null;
        }

        protected void onCheckResult(Void result) {
            if (callbacks != null) {
                callbacks.onCertificateChecked(certInstalled);
            }
            // Example: a true result shows the cert_installed text with the button disabled; a
            // false result shows install_cert with the button enabled.
            if (certInstalled) {
                SslDecryptionFragment.this.certInstalled = true;
                progressBar.setVisibility(View.GONE);
                installButton.setVisibility(View.VISIBLE);
                installButton.setText(WebdebugApplication.getInstance()
                        .getResources().getText(R.string.cert_installed));
                installButton.setClickable(false);
                installButton.setEnabled(false);

            } else {
                installButton.setVisibility(View.VISIBLE);
                installButton.setText(WebdebugApplication.getInstance()
                        .getResources().getText(R.string.install_cert));
                installButton.setEnabled(true);
                installButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return checkCertificate(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCheckResult(result);
        }
    }
}
