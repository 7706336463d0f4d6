/*
 * Shows the app version and opens the user agreement and privacy policy screens. It also starts an
 * update check and installs the APK that UpdateManager reports as downloaded. On Android 8 and
 * later it first asks for the install-packages permission if the app may not install packages yet.
 */
package com.belnono.tws.durk.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.manager.UpdateManager;
import com.belnono.tws.durk.util.AppUtils;

import java.io.File;

public class AboutActivity extends BaseActivity implements UpdateManager.OnDownloadApkCompletedListener {

    /**
     * Filled in by ButterKnife inside BaseActivity.setContentView, so it is usable only after that
     * call.
     */
    @BindView(R.id.tv_version)
    TextView tv_version;

    private RelativeLayout rl_user_agreement;//用户协议
    private RelativeLayout rl_privacy_policy;//隐私政策

    private UpdateManager updateManager;
    private File apkFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Must come after setContentView, which is where tv_version is bound.
        tv_version.setText(getString(R.string.current_version) + AppUtils.getAppVersionName(this));

        updateManager = new UpdateManager(this);
        updateManager.setDownloadApkCompletedListener(this);

        rl_user_agreement = findViewById(R.id.rl_user_agreement);
        rl_privacy_policy = findViewById(R.id.rl_privacy_policy);

        rl_user_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(AboutActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }
        });

        rl_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });
    }

    @OnClick({R.id.iv_back, R.id.rl_update_version})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.rl_update_version:
                updateManager.checkUpdate(1);
                break;
        }
    }

    @Override
    public void downloadApkCompleted(File file) {
        if (null == file) {
            return;
        }

        apkFile = file;
        // From Android O, installing needs canRequestPackageInstalls to be true. Older versions
        // install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                AppUtils.installApp(this, apkFile);
            } else {
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
            }
        } else {
            AppUtils.installApp(this, apkFile);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made in downloadApkCompleted, which stored apkFile
        // before asking.
        if (requestCode == 1) {
            AppUtils.installApp(this, apkFile);
        }
    }
}
