/*
 * Drives the app's update offer through Robolectric on a Phone: the offer dialog, the download,
 * the check of the downloaded package's signer and name, the install intent, and the push
 * broadcast sent on a default start. phoneWith copies ServerStandIn's data file to a temp file
 * with new version and expiredVersion rows and points ServerStandIn.DATA_PROPERTY at it. It then
 * builds the Phone and registers in the shadow package manager the signatures of the installed app
 * and of the downloaded archive. tapAndAwaitDownload clicks a dialog button and polls the main
 * looper until an activity starts or a toast shows. tearDown clears the property, stops the phone
 * and deletes the temp copy, so each test starts from the default data file.
 */
package com.dianping.am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.dianping.am.activity.MainActivity;
import com.dianping.am.activity.SettingActivity;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/**
 * The app update (config version keys, download, checks, install) and the push start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Registered as the installed app's signer; an archive with this signer passes the home's
     * check, and an archive with any other signer fails it.
     */
    private static final Signature OURS = new Signature("a1b2c3");

    /**
     * Built per test, and null in a test that never builds it, which is why tearDown checks for
     * null.
     */
    private Phone phone;
    /**
     * Temp copy of the data file, made only by phoneWith; null otherwise.
     */
    private File data;

    @After
    public void tearDown() {
        // Cleared so the next test's Phone reads the default data file again.
        System.clearProperty(ServerStandIn.DATA_PROPERTY);
        if (phone != null) {
            phone.stop();
        }
        if (data != null) {
            data.delete();
        }
    }

    /**
     * A phone whose stand-in serves the data file with these config versions, whose installed app
     * has our signer, and whose package parser reads the downloaded file as the given package and
     * signer.
     */
    private void phoneWith(String version, String expiredVersion, String archivePackage, Signature archiveSigner)
            throws Exception {
        // With (?m), ^ and $ match at each line, so replaceFirst changes only the value after the
        // "config", key and "s" fields; e.g. version 1.0.1 turns the version row into config,
        // version, s, 1.0.1. If a row is absent, the text stays unchanged.
        String tsv = new String(Files.readAllBytes(ServerStandIn.dataFile().toPath()), StandardCharsets.UTF_8)
                .replaceFirst("(?m)^config\tversion\ts\t.*$", "config\tversion\ts\t" + version)
                .replaceFirst("(?m)^config\texpiredVersion\ts\t.*$", "config\texpiredVersion\ts\t" + expiredVersion);
        data = File.createTempFile("city", ".tsv");
        Files.write(data.toPath(), tsv.getBytes(StandardCharsets.UTF_8));
        // Set before the Phone is built, so the phone's server serves this copy.
        System.setProperty(ServerStandIn.DATA_PROPERTY, data.getPath());
        phone = new Phone();
        PackageManager pm = phone.app.getPackageManager();
        // Overwrites the installed package's signatures, so the app sees OURS as its own signer.
        shadowOf(pm).getInternalMutablePackageInfo(phone.app.getPackageName()).signatures = new Signature[] { OURS };
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = new Signature[] { archiveSigner };
        // The archive info is keyed by the path of the home's cache download for this version, so
        // it applies only to that file.
        shadowOf(pm).setPackageArchiveInfo(apk(version).getPath(), archive);
    }

    /** Where the home's download keeps the package: the app's own cache. */
    private File apk(String version) {
        // The name is app_name, then the version, then .apk; e.g. 1.0.1 gives app_name +
        // "1.0.1.apk" in the cache directory.
        return new File(phone.app.getCacheDir(), phone.app.getString(R.string.app_name) + version + ".apk");
    }

    /** Where the settings' download keeps the package: shared storage. */
    private File sharedApk(String version) {
        return new File(Environment.getExternalStorageDirectory(),
                phone.app.getString(R.string.app_name) + version + ".apk");
    }

    /** Taps the dialog's button and waits for the download to end in an install or a toast. */
    private Intent tapAndAwaitDownload(AlertDialog dialog, int button) throws Exception {
        // Leftover started activities and toasts are cleared first, so neither is mistaken for the
        // end of this download.
        shadowOf(phone.app).clearNextStartedActivities();
        ShadowToast.reset();
        dialog.getButton(button).performClick();
        // Up to 100 rounds with 50 ms sleeps, about five seconds. Each round idles the main looper
        // so callbacks posted by the download run. The result is the started intent, or null when
        // only a toast appeared.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(phone.app).getNextStartedActivity();
            if (started != null || ShadowToast.getTextOfLatestToast() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the download did not end");
    }

    private static void assertInstalls(Intent install, File apk) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent must point at the expected file by path and open it as a package archive.
        assertEquals(apk.getPath(), install.getData().getPath());
        // the file the stand-in serves: the app's package as built
        assertArrayEquals(Files.readAllBytes(new File("target/aapt/resources.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void theDefaultStartOffersNoUpdateAndStartsPush() throws Exception {
        phone = new Phone();
        phone.launch();
        // With the default data, no alert dialog means no update was offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the loaded config gives the caller's default for a key it lacks
        ConfigService config = ((DPApplication) phone.app).configService();
        assertEquals("1.0.0", config.getRootString("version", null));
        assertEquals(3, config.getRootInt("tunnelRetries", 3));
        assertTrue(config.getRootBoolean("tunnelRetry", true));
        // Keeps the last matching broadcast. If none was sent, the getStringExtra call below
        // throws NullPointerException and the test fails.
        Intent push = null;
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            if ("com.dianping.action.PUSH_START".equals(sent.getAction())) {
                push = sent;
            }
        }
        assertEquals(phone.app.getPackageName(), push.getStringExtra("pushTag"));
        // assertEquals on getFlags requires FLAG_INCLUDE_STOPPED_PACKAGES to be the only flag set.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, push.getFlags());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        // 1.0.1 is newer than the installed 1.0.0, and expiredVersion 0 does not mark the
        // installed version as expired.
        phoneWith("1.0.1", "0", "com.dianping.am", OURS);
        Activity front = phone.launch();
        assertEquals(MainActivity.class, front.getClass());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(offer).getTitle());
        assertEquals("当前已是最新版本", shadowOf(offer).getMessage().toString());
        // Showing the offer records the time of the tip in the activity's preferences.
        assertTrue(DPActivity.preferences(front).contains("app_last_update_tip_time"));
        assertInstalls(tapAndAwaitDownload(offer, DialogInterface.BUTTON_POSITIVE), apk("1.0.1"));
    }

    @Test
    public void aDownloadOfAnotherSignerOrPackageIsDeletedAndNotInstalled() throws Exception {
        // Right package name but a foreign signer, so the check after the download must reject the
        // file.
        phoneWith("1.0.1", "0", "com.dianping.am", new Signature("0bad"));
        MainActivity front = (MainActivity) phone.launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(tapAndAwaitDownload(offer, DialogInterface.BUTTON_POSITIVE));
        assertEquals("下载新版本失败", ShadowToast.getTextOfLatestToast());
        // The download's progress dialog is closed after the failure, and the rejected file is
        // deleted.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(apk("1.0.1").exists());

        // Second round: our signer but another package name, which must also be rejected.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] { OURS };
        shadowOf(phone.app.getPackageManager()).setPackageArchiveInfo(apk("1.0.1").getPath(), other);
        // The first tap dismissed the offer, so it is shown again before the second tap.
        offer.show();
        assertNull(tapAndAwaitDownload(offer, DialogInterface.BUTTON_POSITIVE));
        assertEquals("下载新版本失败", ShadowToast.getTextOfLatestToast());
        assertFalse(apk("1.0.1").exists());
    }

    @Test
    public void settingsOfferTheUpdateWhenTheInstalledVersionHasExpired() throws Exception {
        // version equals the installed one; expiredVersion at it makes it an update
        phoneWith("1.0.0", "1.0.0", "com.dianping.am", new Signature("0bad"));
        phone.launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        phone.front().findViewById(R.id.right_title_button).performClick();
        assertEquals(SettingActivity.class, phone.settle().getClass());
        Button update = (Button) phone.front().findViewById(R.id.update_app_button);
        assertTrue(update.isEnabled());
        // The button label carries the offered version from the config.
        assertEquals("升级到新版本 V1.0.0", update.getText().toString());
        update.performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(offer).getTitle());
        // the settings' download installs without the signer check
        assertInstalls(tapAndAwaitDownload(offer, DialogInterface.BUTTON_POSITIVE), sharedApk("1.0.0"));
    }

    @Test
    public void versionNamesCountHundredsTensAndOnes() throws Exception {
        // Only created, not started; that is enough to call the private method by reflection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Method trans = MainActivity.class.getDeclaredMethod("transVersionCode", String.class);
        trans.setAccessible(true);
        // The parts are weighted 100, 10 and 1: "6.1.2" gives 6×100 + 1×10 + 2 = 612, and "6"
        // gives 600. Four parts give 0.
        assertEquals(600, trans.invoke(main, "6"));
        assertEquals(610, trans.invoke(main, "6.1"));
        assertEquals(612, trans.invoke(main, "6.1.2"));
        assertEquals(0, trans.invoke(main, "6.1.2.3"));
        try {
            trans.invoke(main, "6.x");
            throw new AssertionError("6.x was counted");
        } catch (InvocationTargetException e) {
            // Reflection wraps the NumberFormatException thrown for the non-numeric part "x".
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
    }
}
