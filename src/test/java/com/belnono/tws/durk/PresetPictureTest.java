/*
 * Drives the main screen through Robolectric to send preset picture 0 to a simulated band, then
 * checks what arrives and how the send dialog behaves. Each test sets up a saved band or only the
 * phone, launches MainActivity through Host and waits with Host.idleFor. It then taps the picture
 * and the dialog's Send button through tapSend. The checks read the band's recorded commands and
 * stored pictures, the Send label, the latest toast and whether the dialog still shows.
 */
package com.belnono.tws.durk;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.util.BitmapUtils;
import com.belnono.tws.durk.util.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.belnono.tws.durk.BandJobsTest.savedBand;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A preset picture from the main screen's row to the band. */
@RunWith(HostRunner.class)
public class PresetPictureTest {

    /** Taps preset picture 0, then Send in its dialog. */
    private static TextView tapSend(MainActivity main) {
        RecyclerView row = main.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null when position 0 has no bound holder, so the
        // row must already be laid out here.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click on the picture opens the send dialog, which is Robolectric's latest dialog.
        TextView send = ShadowDialog.getLatestDialog().findViewById(R.id.tv_send);
        send.performClick();
        return send;
    }

    @Test
    public void sendsThePictureAndRefusesCloseWhileSending() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        // Lets the work queued at launch run before the tap.
        Host.idleFor(2500);
        TextView send = tapSend(main);
        Host.idleFor(1000);
        assertTrue(send.getText().toString().startsWith("Sending "));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closing mid-transfer is refused: the dialog stays up and a toast gives the reason.
        dialog.findViewById(R.id.iv_close).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.sending_picture), ShadowToast.getTextOfLatestToast());

        // The picture is 115200 bytes at 16 per data packet, so 7200 packets; the long wait lets
        // all of them reach the band.
        Host.idleFor(120000);
        assertEquals(1, band.pictures.size());
        // Rebuilds what the band should hold: the preset drawable scaled to 240 by 240 and packed
        // as RGB565 at 2 bytes per pixel, which must equal Band.PICTURE_BYTES.
        byte[] expected = ConvertUtils.bitmap2RGB565(BitmapUtils.scaleImage(BitmapFactory.decodeResource(main.getResources(), R.drawable.screen_img_1), 240, 240));
        assertEquals(Band.PICTURE_BYTES, expected.length);
        assertArrayEquals(expected, band.pictures.get(0));
        assertEquals(main.getString(R.string.send_complete), send.getText().toString());
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notConnectedIsRefused() {
        Host.phone();
        MainActivity main = Host.launch().get();
        tapSend(main);
        assertEquals(main.getString(R.string.no_device_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureReplyEndsTheTransferAndADisconnectFailsIt() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        // The band answers the next start packet with failure code 0xA5 instead of opening the
        // transfer.
        band.failNextTransfer = 0xA5;
        TextView send = tapSend(main);
        Host.idleFor(500);
        assertEquals(main.getString(R.string.failed_to_send), send.getText().toString());
        // After the failure reply, the app's last command is 25 00, the packet that ends a picture
        // transfer.
        assertArrayEquals(new byte[]{0x25, 0x00}, Arrays.copyOf(band.lastCommand(), 2));

        // Retry; 3 s covers only part of the 7200 packets, so dropping the link then leaves the
        // picture unfinished.
        send.performClick();
        Host.idleFor(3000);
        band.goOutOfRange();
        Host.idleFor(500);
        assertEquals(main.getString(R.string.failed_to_send), send.getText().toString());
        assertTrue(send.isEnabled());
        assertTrue(band.pictures.isEmpty());
    }

    @Test
    public void aFailedWriteLetsTheDialogClose() {
        Band band = savedBand();
        MainActivity main = Host.launch().get();
        Host.idleFor(2500);
        TextView send = tapSend(main);
        Host.idleFor(1000);
        List<BluetoothGatt> gatts = shadowOf(band.device).getBluetoothGatts();
        // From here on, writes through this GATT give result 1 rather than success, so the next
        // packet fails mid-transfer.
        shadowOf(gatts.get(gatts.size() - 1)).setWriteCharacteristicResult(1);
        Host.idleFor(1000);
        assertEquals(main.getString(R.string.failed_to_send), send.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
