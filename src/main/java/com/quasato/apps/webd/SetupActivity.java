package com.quasato.apps.webd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import com.quasato.apps.webd.ui.AppDescriptionFragment;
import com.quasato.apps.webd.ui.CustomViewPager;
import com.quasato.apps.webd.ui.NoRootFragment;
import com.quasato.apps.webd.ui.SslDecryptionFragment;

/**
 * Hosts the setup pages: the app description, the no-root message and the SSL decryption page.
 */
public class SetupActivity extends AppCompatActivity implements SslDecryptionFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        CustomViewPager pager = (CustomViewPager) findViewById(R.id.setup_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new AppDescriptionFragment();
                    case 1:
                        return new NoRootFragment();
                    default:
                        return new SslDecryptionFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    @Override
    public void onCertificateChecked(boolean certInstalled) {
        // The SSL page shows the state itself.
    }

    @Override
    public void onCertificateInstalled() {
        // The SSL page shows the state itself.
    }
}
