/*
 * Base activity whose setContentView also binds ButterKnife views, colours the status bar and then
 * calls the initTopBar hook.
 */
package com.belnono.tws.durk.activity;

import android.content.Intent;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.util.StatusBarUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);
        // Must follow super.setContentView so the views it binds exist.
        ButterKnife.bind(this);
        setStatusBarColor();
        initTopBar();
    }

    public void setStatusBarColor() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorTheme));
        StatusBarUtils.setDarkMode(this);
    }

    /**
     * Empty hook for subclasses; it runs after binding, so bound views are ready.
     */
    public void initTopBar() {

    }

    public void startAct(Class clazz){
        startActivity(new Intent(this,clazz));
    }
}
