/*
 * Checks MainActivity under Robolectric across several areas: the home screen and its restore
 * after recreation, and the first-run dialog chain. It also covers buttons that launch another app
 * or its store page, and premium purchases through onPurchasesUpdated and the options menu. The
 * last area is a share intent that opens PreWorkFragment on a copy, which is removed when the
 * activity is destroyed. Each test starts the activity through AppTestSupport and reads the
 * fragment held in the main container.
 */
package com.eltano.audiodankifier;

import static com.eltano.audiodankifier.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.fragments.PreWorkFragment;
import app.fragments.SelectorFragment;
import app.media.AppPrefs;
import app.media.StorageUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.eltano.audiodankifier.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenWithBothAudioButtonsEnabled() {
        MainActivity activity = start();

        // Home is whatever fragment sits in the main container right after setup.
        Fragment home = shown(activity);
        assertTrue(home instanceof SelectorFragment);
        assertTrue(home.getView().findViewById(R.id.openAudioButton).isEnabled());
        assertTrue(home.getView().findViewById(R.id.recordAudioButton).isEnabled());
    }

    @Test
    public void aRecreatedActivityKeepsItsRestoredScreenAndAddsNoOther() {
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        // Recreation restores the saved fragment, and exactly one fragment must remain, so no new
        // home may be added on top of the restored one.
        controller.recreate();
        idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(shown(controller.get()) instanceof SelectorFragment);
    }

    @Test
    public void firstRunDialogsChainAndShowOnce() {
        start();
        // The last dialog shown at start is the one on top.
        AlertDialog otherApp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activityString(R.string.try_our_new_app), shadowOf(otherApp).getTitle().toString());
        otherApp.dismiss();
        idle();

        // The app welcome is still up; dismissing it brings the developer welcome.
        AlertDialog welcome = (AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().get(0);
        // Index 0 of the shown dialogs is the first one opened at start, here the app welcome.
        assertEquals(activityString(R.string.welcome_app_title), shadowOf(welcome).getTitle().toString());
        welcome.dismiss();
        idle();
        // Dismissing the welcome shows the developer welcome chained to it, which becomes the
        // latest dialog.
        AlertDialog developer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activityString(R.string.welcome_dev_title), shadowOf(developer).getTitle().toString());
        assertTrue(developer.isShowing());
        developer.dismiss();

        // Reset clears only the shadow's record of dialogs, so the second start in the same test
        // must show none, which proves the first run was remembered.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void appButtonsLaunchTheAppWhenInstalledElseItsStorePage() {
        MainActivity activity = start();
        // Intents started during setup are cleared, so the checks below see only the buttons'
        // intents.
        shadowOf(activity).clearNextStartedActivities();

        // Nothing is installed for that app's package, so the button must fall back to a view
        // intent on its store page URL.
        click(shown(activity).getView().findViewById(R.id.df_button));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=teovogel.deepfryer"), store.getData());

        // Registers a launcher activity for the other package, so resolving its launch intent
        // finds it and the button must start that exact component.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.dankstudios.videodankifier";
        info.activityInfo.name = "com.dankstudios.videodankifier.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dankstudios.videodankifier"), info);
        click(shown(activity).getView().findViewById(R.id.vd_button));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.dankstudios.videodankifier", "com.dankstudios.videodankifier.Main"),
                launch.getComponent());
    }

    @Test
    public void heartStartsTheBillingFlowWhichAnswersUnpaid() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem heart = toolbar.getMenu().findItem(R.id.action_premium_version);

        // The item must be reported as handled; the billing flow answers unpaid, so premium stays
        // off and no toast appears.
        assertTrue(activity.onOptionsItemSelected(heart));
        assertFalse(AppPrefs.isPremium(activity));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPurchasedPurchaseMakesTheUserPremiumAndAPendingOneDoesNot() {
        MainActivity activity = start();
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK);

        // A pending purchase must not make the user premium, even with an OK result.
        activity.onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase(Purchase.PurchaseState.PENDING, "token", false)));
        assertFalse(AppPrefs.isPremium(activity));

        // A purchased one must; idle lets queued main-thread work, such as the menu update, run.
        activity.onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase(Purchase.PurchaseState.PURCHASED, "token", false)));
        idle();
        assertTrue(AppPrefs.isPremium(activity));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem heart = toolbar.getMenu().findItem(R.id.action_premium_version);
        // The premium state shows as the ic_heart icon on the menu item.
        assertEquals(R.drawable.ic_heart, shadowOf(heart.getIcon()).getCreatedFromResId());

        // Selecting the item again only toasts that the user is already premium.
        activity.onOptionsItemSelected(heart);
        assertEquals("You already are a premium user!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedAudioOpensPreWorkOnACopyAndClosingClearsTheCache() throws Exception {
        // The shared file lives in the files folder, outside the cache, so the final emptiness
        // check counts only what the app wrote there.
        File sent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sent.wav");
        writeWav(sent, 1000);
        // Gives the cache file UNDANK_AUDIO a one-second duration before start, so media lookups
        // on it have an answer.
        addMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "UNDANK_AUDIO").getPath(), 1000);
        Intent share = new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent));

        // Starting with the share intent must open PreWorkFragment directly instead of home.
        ActivityController<MainActivity> controller = start(share);
        Fragment preWork = shown(controller.get());
        assertTrue(preWork instanceof PreWorkFragment);
        File copy = new File(preWork.getArguments().getString("inputAudioPath"));
        // The copy must match the sent file byte for byte: 44 header bytes plus 88,200 sample
        // bytes for one second, so 88,244 bytes.
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(copy.toPath()));

        // Back returns to the home screen beneath it.
        controller.get().onSupportNavigateUp();
        assertTrue(shown(controller.get()) instanceof SelectorFragment);

        // Destroying the activity must delete the copy and leave the storage directory, which is
        // the cache folder, empty.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
        assertEquals(0, new File(StorageUtils.getStorageDirectory(controller.get())).list().length);
    }

    /**
     * Reads strings through the application, so lookups don't depend on a live activity.
     */
    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
