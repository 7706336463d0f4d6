/*
 * The start: boots the real app from its manifest on the Robolectric host (AppApplication binds
 * the real BleService), with the band stand-in in range and the update server stand-in serving
 * stubs/releases, opens the launcher screen and prints what the main screen shows. Run it with
 * the README's start command.
 */
package com.belnono.tws.durk.host;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.R;
import com.belnono.tws.durk.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;

@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        UpdateServer server = UpdateServer.start(new File("stubs/releases"), 0);
        System.out.println("Update server stand-in on 127.0.0.1:" + server.port() + ", serving stubs/releases");
        Host.phone();
        MainActivity main = Host.launch().get();
        Host.idleFor(3000);
        System.out.println("Durk main screen:");
        for (int id : new int[]{R.id.tv_device_name, R.id.tv_address, R.id.tv_firmware_version, R.id.tv_screen_content, R.id.tv_screen_light_time, R.id.tv_location}) {
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
        }
        RecyclerView pictures = main.findViewById(R.id.recycler);
        System.out.println("  preset pictures: " + pictures.getAdapter().getItemCount());
        server.stop();
    }
}
