/*
 * Hosts the app's fragment screens in R.id.fragment_container and sets up analytics, ads and
 * in-app billing for one premium product. onCreate sets the toolbar, loads ads, shows
 * SelectorFragment on a fresh start and opens PreWorkFragment when launched with shared audio,
 * then connects billing. Once billing connects, it loads the product details and passes owned
 * purchases to handlePurchase, the same method the purchase-update callback uses. Premium status
 * is stored in AppPrefs; it sets the heart menu icon and lets restorePurchases return early.
 * Fragment replacements requested while stopped wait in pendingActions and run in order from
 * onResume.
 */
package com.eltano.audiodankifier.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.FragmentListener;
import app.fragments.PreWorkFragment;
import app.fragments.SelectorFragment;

import app.media.AppPrefs;
import app.media.StorageUtils;
import app.media.ffmpeg.FFmpegHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltano.audiodankifier.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * onCreate registers this activity as its own back-stack listener, and initBilling registers it as
 * the BillingClient purchases listener, so both callbacks arrive here.
 */
public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, PurchasesUpdatedListener {

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    private FirebaseAnalytics analytics;
    private BillingClient billingClient;
    /**
     * Set only by querySkuDetails when the store returns premium_version, so it stays null until
     * that asynchronous reply arrives; onOptionsItemSelected passes whatever it holds to the
     * billing flow.
     */
    SkuDetails premiumSkuDetails;
    /**
     * One listener shared by every acknowledgePurchase call; initBilling assigns it just after
     * requesting the connection.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener;

    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu has been built once.
     */
    MenuItem premiumMenuItem;

    // false between onStop() and onResume(); fragment transactions requested meanwhile are
    // queued and run on resume, avoiding "java.lang.IllegalStateException: Can not perform
    // this action after onSaveInstanceState"
    private boolean isResumed = true;
    /**
     * Kept in FIFO order, so deferred transactions replay in the order they were requested.
     */
    private Queue<FragmentListener> pendingActions = new ArrayDeque<>();

    /**
     * Each call builds a fresh request; the three registered devices receive test ads instead of
     * live ones.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("EF6CC6A2235E69D1839FE4F1F1920A72")
                .addTestDevice("57F8AFB2B6E230A2733DDF4B70A2B5D7")
                .addTestDevice("CA5A2613200BEFBAF1F96E72D57F6964")
                .build();
    }

    /**
     * Acts only on ACTION_SEND with a MIME type starting with audio/; any other intent does
     * nothing. The shared stream is copied into the cache and the returned path reaches
     * PreWorkFragment under the key inputAudioPath.
     */
    private void handleSharedAudio() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("audio/")) {
                Uri audioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // Handle sent audio
                String audioPath = AppPrefs.copyToCache(this, audioUri);

                // Launch PreWorkFragment
                Bundle bundle = new Bundle();
                bundle.putString("inputAudioPath", audioPath);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment preWorkFragment = new PreWorkFragment();
                preWorkFragment.setArguments(bundle);
                // Because this uses replace with addToBackStack, back returns to the
                // SelectorFragment that showHomeFragment added just before in onCreate.
                fragmentTransaction.replace(R.id.fragment_container, preWorkFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Requests the premium_version in-app product; the reply arrives later on the listener, and
     * any code other than OK leaves premiumSkuDetails unchanged.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_version");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // Process the result.
                        switch (billingResult.getResponseCode()) {
                            case BillingClient.BillingResponseCode.OK:
                                if (list != null) {
                                    for (SkuDetails details : list) {
                                        // Only the entry whose SKU is premium_version is kept; if
                                        // several matched, the last one would win.
                                        if ("premium_version".equals(details.getSku())) {
                                            premiumSkuDetails = details;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Returns at once when AppPrefs already marks the user premium. Otherwise the history reply
     * acts as a trigger: the client's cached purchases are then read with queryPurchases, and each
     * one goes through handlePurchase, which grants premium and acknowledges it if needed.
     */
    private void restorePurchases() {
        if (!AppPrefs.isPremium(getApplicationContext())) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Initialises the ads SDK, then creates one interstitial and one rewarded video ad and starts
     * loading both. Both failure listeners reload only on internal or network errors.
     */
    private void initAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID"); // app ID

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Load a new ad after each one is closed
                interstitialAd.loadAd(buildAdRequest());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Attempt to reload the same ad
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ||
                        errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    interstitialAd.loadAd(buildAdRequest());
                }

                // Log the error
                String errorType = "";

                // For example, ERROR_CODE_NO_FILL skips the reload above and logs
                // "ERROR_CODE_NO_FILL". An unrecognised code leaves through default before the
                // Crashlytics call, so it is neither retried nor logged.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorType = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorType = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorType = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorType = "ERROR_CODE_NO_FILL";
                        break;
                    default:
                        return;
                }
                Crashlytics.log(Log.DEBUG, "onAdFailedToLoad (INTERSTITIAL)", errorType);
            }
        });

        interstitialAd.loadAd(buildAdRequest());

        // A single rewarded-ad instance; loadRewardedAd reloads it, and onPause, onResume and
        // onDestroy pause, resume and destroy it with the activity.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Attempt to reload the same ad
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ||
                        errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    // Goes through loadRewardedAd so the retry uses the same unit ID and a freshly
                    // built request.
                    loadRewardedAd();
                }

                // Log the error
                String errorType = "";

                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorType = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorType = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorType = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorType = "ERROR_CODE_NO_FILL";
                        break;
                    default:
                        return;
                }
                Crashlytics.log(Log.DEBUG, "onRewardedAdFailedToLoad", errorType);
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        loadRewardedAd();
    }

    /**
     * Builds the client with this activity as purchases listener and pending purchases enabled,
     * then connects asynchronously. Product lookup and restore run only when setup returns OK; any
     * other setup code does nothing more.
     */
    private void initBilling() {
        BillingClient.Builder billingBuilder = BillingClient.newBuilder(this);
        billingBuilder.setListener(this);
        billingBuilder.enablePendingPurchases();

        billingClient = billingBuilder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    querySkuDetails();
                    restorePurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection right away.
                billingClient.startConnection(this);
            }
        });

        // Records each acknowledge response code under the key BillingResult in a
        // purchase_acknowledged analytics event.
        acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Bundle bundle = new Bundle();
                bundle.putInt("BillingResult", billingResult.getResponseCode());
                getAnalytics().logEvent("purchase_acknowledged", bundle);
            }
        };
    }

    /**
     * The selector is added without addToBackStack, so it sits below every back-stack entry and
     * updateNavigationIcon hides the up arrow while it is the only screen.
     */
    private void showHomeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        SelectorFragment selectorFragment = new SelectorFragment();
        fragmentTransaction.add(R.id.fragment_container, selectorFragment);
        fragmentTransaction.commit();
    }

    /**
     * The pop runs synchronously and fires onBackStackChanged, which hides the up arrow once the
     * count reaches zero. Returns true on every call, so the up action is always reported as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Crashlytics.log(Log.DEBUG, "MainActivity", "onSupportNavigateUp()");

        // when back is pressed, the last added fragment is removed
        getSupportFragmentManager().popBackStackImmediate();

        return true;
    }

    /**
     * Replaces whatever is in container id with fragment, tags it with fragment.toString() and
     * pushes it on the back stack. While stopped, the request is wrapped in a FragmentListener
     * whose onSelected calls this method again. onResume sets isResumed before draining the queue,
     * so the replay commits directly and does not queue again.
     */
    public void addDeferredFragment(final int id, final Fragment fragment) {
        Crashlytics.log(Log.DEBUG, "MainActivity", "addDeferredFragment()");

        if (isResumed) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(id, fragment, fragment.toString());
            tx.addToBackStack(null);
            tx.commit();
        } else {
            FragmentListener deferredAddListener = new FragmentListener() {
                @Override
                public void onSelected() {
                    addDeferredFragment(id, fragment);
                }
            };
            deferredAddListener.onPositionChanged(id);
            deferredAddListener.onFragmentAttached(fragment);
            pendingActions.add(deferredAddListener);
        }
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public RewardedVideoAd getRewardedAd() {
        return rewardedAd;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * Needs rewardedAd, which initAds creates, so it must not run before onCreate has called
     * initAds.
     */
    public void loadRewardedAd() {
        rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", buildAdRequest());
    }

    /**
     * Shows the up arrow only while the back stack holds at least one entry: 1 after
     * PreWorkFragment is pushed, 0 with only the selector. getSupportActionBar is used without a
     * null check, so setSupportActionBar must already have run.
     */
    public void updateNavigationIcon() {
        boolean canBack = getSupportFragmentManager().getBackStackEntryCount() > 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(canBack);
    }

    /**
     * Runs for each purchased item handlePurchase sees, including ones found again by restore. It
     * logs an event, asks for the menu to be rebuilt and stores the premium flag in AppPrefs.
     */
    void updatePremiumStatus() {
        Bundle bundle = new Bundle();
        getAnalytics().logEvent("update_premium_status", bundle);

        // rebuild the menu so the heart icon is refreshed
        invalidateOptionsMenu();

        // also, change premium status
        AppPrefs.setPremium(true, getApplicationContext());
    }

    /**
     * Only the PURCHASED state grants premium; other states are ignored here. Premium is granted
     * before acknowledging, so the grant does not depend on the acknowledge result. An already
     * acknowledged purchase still refreshes the status but skips the acknowledge call.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            updatePremiumStatus();

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());

                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    /**
     * ITEM_ALREADY_OWNED is handled like OK, so any purchases in the list are still processed; a
     * null list does nothing. Every other code, a user cancel included, is logged with its value
     * as OTHER_ERROR_on_purchase_updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
                break;
            default:
                // Handle any other error codes.
                Bundle bundle = new Bundle();
                bundle.putInt("BillingResult", billingResult.getResponseCode());
                getAnalytics().logEvent("OTHER_ERROR_on_purchase_updated", bundle);
                break;
        }
    }

    @Override
    public void onBackStackChanged() {
        updateNavigationIcon();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Crashlytics.log(Log.DEBUG, "onConfigurationChanged()", configuration.toString());
        super.onConfigurationChanged(configuration);
    }

    /**
     * The toolbar must be set before updateNavigationIcon reads the action bar. Billing is set up
     * on every create, including recreation from saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, "MainActivity", "onCreate()");
        setContentView(R.layout.activity_main);

        analytics = FirebaseAnalytics.getInstance(this);

        setSupportActionBar(findViewById(R.id.toolbar));

        initAds();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        updateNavigationIcon();

        // After process death the fragment manager restores the screens that were shown.
        if (savedInstanceState == null) {
            // Added only on a fresh start, because after a restore these screens would otherwise
            // be stacked again over the restored ones.
            showHomeFragment();

            handleSharedAudio();
        }

        // Billing
        initBilling();
    }

    /**
     * The file explorer item is always hidden. The heart becomes solid only when AppPrefs marks
     * premium; otherwise it keeps the menu resource's icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_file_explorer).setVisible(false);

        // it can turn to solid heart
        premiumMenuItem = menu.findItem(R.id.action_premium_version);

        if (AppPrefs.isPremium(this)) {
            premiumMenuItem.setIcon(R.drawable.ic_heart); //solid
        }

        return true;
    }

    /**
     * Runs on every destroy of this activity: it clears the cache, cancels FFmpeg work, ends the
     * billing connection and releases the rewarded ad.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crashlytics.log(Log.DEBUG, "MainActivity", "onDestroy()");

        StorageUtils.clearCache(this);

        FFmpegHelper.cancel();

        // Billing
        billingClient.endConnection();

        // Ads
        rewardedAd.destroy(this);
    }

    /**
     * Pressing the heart always starts the purchase flow, even right after the premium toast,
     * using whatever premiumSkuDetails holds at that moment. Other items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int actionId = menuItem.getItemId();
        //noinspection SimplifiableIfStatement
        if (actionId == R.id.action_premium_version) {
            Bundle bundle = new Bundle();
            getAnalytics().logEvent("heart_pressed", bundle);

            // Display a "You're premium<3" toast
            if (AppPrefs.isPremium(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "You already are a premium user!", Toast.LENGTH_LONG).show();
                getAnalytics().logEvent("heart_pressed_and_premium", bundle);
            }

            // Billing
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
            billingFlowParams.setSkuDetails(premiumSkuDetails);
            billingClient.launchBillingFlow(this, billingFlowParams.build());

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log(Log.DEBUG, "MainActivity", "onPause()");

        // ad
        rewardedAd.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log(Log.DEBUG, "MainActivity", "onResume()");

        // Set before the queue is drained, so each replayed addDeferredFragment call commits at
        // once instead of being queued again.
        isResumed = true;

        // run the fragment transactions deferred while stopped
        while (!pendingActions.isEmpty()) {
            pendingActions.remove().onSelected();
        }

        // ad
        rewardedAd.resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Crashlytics.log(Log.DEBUG, "MainActivity", "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Crashlytics.log(Log.DEBUG, "MainActivity", "onStop()");

        // Cleared only here and set again only in onResume; between onPause and onStop, requests
        // still commit directly.
        isResumed = false;
    }
}
