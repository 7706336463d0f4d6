/*
 * Inflates the user agreement layout and wires only the back icon, which finishes the activity and
 * returns to the screen that opened it.
 */
package com.belnono.tws.durk.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belnono.tws.durk.R;

/**
 * Shows the user agreement text. Back closes the screen.
 */
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
