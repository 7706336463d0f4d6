/*
 * Reads the last disconnect time, address and coordinates saved through SPUtils, and fills three
 * text views with them. A time of 0 together with an empty address means nothing was recorded; in
 * that case the record block is hidden and the empty text is shown instead. If only one of the two
 * is missing, that value is shown as "--".
 */
package com.belnono.tws.durk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.util.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows where and when the band was last lost: the saved address, disconnect time and
 * coordinates, or an empty-state text when nothing was saved.
 */
public class ShowLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        TextView tv_time = findViewById(R.id.tv_time);
        TextView tv_address = findViewById(R.id.tv_address);
        TextView tv_coordinate = findViewById(R.id.tv_coordinate);

        long time = SPUtils.getLong(this, SPUtils.DEVICE_DISCONNECT_TIME, 0L);
        String address = SPUtils.getString(this, SPUtils.DEVICE_DISCONNECT_ADDRESS, "");
        if (time == 0L && TextUtils.isEmpty(address)) {
            findViewById(R.id.ll_record).setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
            return;
        }
        tv_time.setText(time == 0L ? "--"
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)));
        tv_address.setText(TextUtils.isEmpty(address) ? "--" : address);
        float longitude = SPUtils.getFloat(this, SPUtils.LONGITUDE_POSITION, 0f);
        float latitude = SPUtils.getFloat(this, SPUtils.LATITUDE_POSITION, 0f);
        // Locale.US keeps a dot as the decimal separator on every device. Longitude is printed
        // first; coordinates that were never saved come out as "0.000000, 0.000000".
        tv_coordinate.setText(String.format(Locale.US, "%.6f, %.6f", longitude, latitude));
    }
}
