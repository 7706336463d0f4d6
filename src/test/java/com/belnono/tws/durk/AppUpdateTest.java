/*
 * Robolectric tests of the app's self-update against a local UpdateServer, and of the About
 * screen. Each test starts a server over a release folder, sets up the phone and launches
 * MainActivity. waitForOffer waits for the "Version update" dialog. assertInstalled presses Update
 * now, follows the download dialog to 100% and then checks the installer intent. assertInstall
 * checks that intent and compares the downloaded file byte for byte with the release APK. The
 * server is stopped after every test.
 */
package com.belnono.tws.durk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnono.tws.durk.activity.AboutActivity;
import com.belnono.tws.durk.activity.MainActivity;
import com.belnono.tws.durk.activity.PrivacyPolicyActivity;
import com.belnono.tws.durk.activity.UserAgreementActivity;
import com.belnono.tws.durk.host.Host;
import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.host.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.belnono.tws.durk.AppStartTest.open;
import static com.belnono.tws.durk.AppStartTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own update from the update server, and the About screen with its version and texts. */
@RunWith(HostRunner.class)
public class AppUpdateTest {

    /**
     * This is the release APK the server serves, and the file downloaded into the app's external
     * cache must match it byte for byte.
     */
    private static final File APK = new File("stubs/releases/app/durk-2.apk");

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    /**
     * This runs even when a test fails, so a started server never keeps running into the next
     * test.
     */
    @After
    public void stopServer() {
        // server is null when a test has already stopped it itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startOffersTheNewerAppDownloadsItAndOpensTheInstaller() throws Exception {
        server = UpdateServer.start(new File("stubs/releases"), 0);
        Host.phone();
        // With installs from this app allowed, the installer opens right after the download,
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = Host.launch().get();

        // The offer appears at start with no tap, from the check the app runs when it launches.
        AlertDialog offer = waitForOffer();
        assertEquals("Durk 1.1: steadier firmware updates and faster picture sending.", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertInstalled(main, offer);
    }

    @Test
    public void aDownloadWithoutLengthStillOpensTheInstaller() throws Exception {
        server = UpdateServer.start(new File("stubs/releases"), 0);
        // chunked makes the server send the APK without a length, so the app cannot know the total
        // size ahead of time; the download must still reach 100% and open the installer.
        server.chunked = true;
        Host.phone();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        assertInstalled(Host.launch().get(), waitForOffer());
    }

    @Test
    public void aboutShowsTheVersionAndInstallsOnceTheInstallPermissionIsAnswered() throws Exception {
        server = UpdateServer.start(new File("stubs/releases"), 0);
        Host.phone();
        // Installs are not allowed yet, so after the download the app must ask for
        // REQUEST_INSTALL_PACKAGES and open the installer only once that is granted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = Host.launch().get();
        // Declining the startup offer dismisses it, so the offer checked below comes from the tap
        // in About.
        waitForOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        AboutActivity about = (AboutActivity) open(main, R.id.tv_about, AboutActivity.class);
        assertEquals("Current version: 1.0", text(about, R.id.tv_version));
        Activity agreement = open(about, R.id.rl_user_agreement, UserAgreementActivity.class);
        assertTrue(text(agreement, R.id.tv_content).startsWith("Durk is a companion app for your Bluetooth LE band."));
        agreement.findViewById(R.id.iv_back).performClick();
        assertTrue(agreement.isFinishing());
        assertTrue(text(open(about, R.id.rl_privacy_policy, PrivacyPolicyActivity.class), R.id.tv_content).startsWith("Durk stores the band's name"));

        // A manual check shows a waiting dialog that must close as soon as the offer appears.
        about.findViewById(R.id.rl_update_version).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        AlertDialog offer = waitForOffer();
        assertFalse(waiting.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Dialog download = ShadowDialog.getLatestDialog();
        // Here the download dialog closes without the installer opening, because the install waits
        // for the permission answer.
        Host.waitFor(() -> !download.isShowing());
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the granted answer itself with request code 1, since Robolectric does
        // not answer permission requests on its own.
        about.onRequestPermissionsResult(1, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertInstall(about, shadowOf(about).getNextStartedActivity());
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void noNewerVersionIsToldOnlyInAboutAndAMissingServerIsANetworkToast() throws Exception {
        // The fresh folder holds only the APK, saved as app/durk-1.apk, and against it About must
        // report "Already the latest version" with exactly one toast and no offer dialog.
        File releases = folder.newFolder();
        Files.createDirectories(releases.toPath().resolve("app"));
        Files.copy(APK.toPath(), releases.toPath().resolve("app/durk-1.apk"));
        server = UpdateServer.start(releases, 0);
        Host.phone();
        MainActivity main = Host.launch().get();
        AboutActivity about = (AboutActivity) open(main, R.id.tv_about, AboutActivity.class);
        about.findViewById(R.id.rl_update_version).performClick();
        Host.waitFor(() -> "Already the latest version".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        // No AlertDialog may have been shown at all, so the offer never appeared.
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().orElse(null));

        // With the server gone, the same tap cannot connect, so the app toasts "Network not
        // available" and its waiting dialog must be closed again.
        server.stop();
        // Clearing the field keeps stopServer from stopping the server a second time.
        server = null;
        about.findViewById(R.id.rl_update_version).performClick();
        Host.waitFor(() -> "Network not available".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStartupPermissionAnswerDoesNotOpenTheInstallerAgain() throws Exception {
        server = UpdateServer.start(new File("stubs/releases"), 0);
        Host.phone();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = Host.launch().get();
        // The permission request made at start is kept so that it can be answered after the
        // installer has already opened.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertInstalled(main, waitForOffer());
        // An array of zeros answers PERMISSION_GRANTED for each requested permission, and this
        // late answer must not start a second ACTION_VIEW install.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Either nothing more was started, or what was started is not an install view.
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    private static AlertDialog waitForOffer() {
        // Only a showing AlertDialog counts, so the waiting dialog or an offer already dismissed
        // does not end the wait.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check tells the update offer apart from other alert dialogs.
        assertEquals("Version update", ((TextView) offer.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return offer;
    }

    /** Update now: the APK downloads with its progress, then the installer is asked to open it. */
    private static void assertInstalled(Activity activity, AlertDialog offer) throws Exception {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Dialog download = ShadowDialog.getLatestDialog();
        // Peeking leaves the queued intent in place so that assertInstall can take it afterwards.
        Host.waitFor(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        // By the time the installer is asked for, the download dialog must show a full bar and the
        // text 100%.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressbar)).getProgress());
        assertEquals("100%", ((TextView) download.findViewById(R.id.tv_progress)).getText().toString());
        // The download dialog must close after the installer has been asked for.
        Host.waitFor(() -> !download.isShowing());
        assertInstall(activity, shadowOf(activity).getNextStartedActivity());
    }

    private static void assertInstall(Activity activity, Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK MIME type sends the intent to the package installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared through the app's FileProvider as a content URI, and the read grant
        // flag lets the installer open it.
        assertEquals("com.belnono.tws.durk.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(install.getData().getPath().endsWith("/download_apk/durk.apk"));
        // The file under the provider path must be identical to the served APK, including when the
        // download had no length.
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(new File(activity.getExternalCacheDir(), "download_apk/durk.apk").toPath()));
    }
}
