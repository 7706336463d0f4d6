/*
 * Robolectric tests for the band ringing the phone. setUp connects a saved band and records every
 * MediaPlayer as it is created, in the players list. The app's vibrator is taken through its
 * shadow. band.ring(true) must start a looping ringtone and a vibration pattern. ring(false) or a
 * 15 s timeout since the latest trigger must release the player and cancel the vibration.
 */
package com.belnono.tws.durk;

import android.media.MediaPlayer;
import android.os.Vibrator;

import com.belnono.tws.durk.host.Band;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The band rings the phone. */
@RunWith(HostRunner.class)
public class FindPhoneTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private Band band;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        band = BandJobsTest.savedBand();
        // Every MediaPlayer the app creates is appended here, so index 0 is the first ringtone and
        // index 1 the next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host.launch();
        vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
    }

    private boolean ringing() {
        // Checks only the first player the app created.
        return shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void theRingtoneLoopsAndThePhoneVibratesUntilTheBandSaysStop() {
        band.ring(true);
        Host.idle();
        assertTrue(ringing());
        assertTrue(players.get(0).isLooping());
        assertTrue(vibrator.isVibrating());
        // The pattern waits 0 ms, then alternates 3000 ms on and 1000 ms off, four times.
        assertArrayEquals(new long[]{0, 3000, 1000, 3000, 1000, 3000, 1000, 3000}, vibrator.getPattern());

        band.ring(false);
        Host.idle();
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void aSecondTriggerOnlyRestartsTheFifteenSecondTimeout() {
        band.ring(true);
        Host.idleFor(10000);
        band.ring(true);
        Host.idleFor(10000);
        // The second trigger, 10 s after the first, creates no new player. At 20 s the first
        // player is still playing.
        assertEquals(1, players.size());
        assertTrue(ringing());

        // The ringing stops at 25 s, which is 15 s after the second trigger rather than after the
        // first.
        Host.idleFor(5000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void aRingAfterAStopGetsItsOwnFifteenSeconds() {
        band.ring(true);
        Host.idleFor(5000);
        band.ring(false);
        // The trigger right after a stop creates a second player with its own timeout.
        band.ring(true);
        Host.idleFor(12000);
        // At 17 s after the first trigger, the first timeout would have passed, yet the new player
        // is still started because only 12 s have run since it began.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }
}
