/*
 * Runs the app's main screen: a looping pager of ocean scenes whose selected page picks the sound
 * that a bound SoundsService plays, plus volume sliders, a sleep timer, a drawer menu, ads, a
 * consent prompt and premium billing. onCreate reads PreferenceStore before anything else so it
 * can pick the theme, builds the shared helpers into static fields, binds the service and
 * registers two broadcast receivers. serviceBound guards most calls that reach soundsService,
 * because the binding completes after onCreate returns. Banner and interstitial ads load only once
 * requestConsent has settled personalization, and premium, Amazon or reward status unlocks
 * favorites and skips interstitials. releaseResources runs at most once, guarded by released, and
 * is called on back press, timer expiry, the stop broadcast and onDestroy.
 */
package it.mm.android.relaxbeach;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import it.mm.android.relaxbeach.audio.SoundsService;
import it.mm.android.relaxbeach.audio.VolumeCurve;
import it.mm.android.relaxbeach.billing.BillingHelper;
import it.mm.android.relaxbeach.billing.PremiumManager;
import it.mm.android.relaxbeach.favorites.FavoritesManager;
import it.mm.android.relaxbeach.utils.AmazonStore;
import it.mm.android.relaxbeach.utils.Tracker;
import it.mm.android.relaxbeach.viewpager.InfiniteViewPager;
import it.mm.android.relaxbeach.viewpager.LoopPagerAdapter;
import it.mm.android.relaxbeach.viewpager.SoundPagerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the drawer listener so that onCreate can register this activity as the
 * NavigationView's item handler.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    // Strings
    private final static String PAUSE_PLAY_ACTION = "pausePlayRelaxSea";
    /**
     * Together with PAUSE_PLAY_ACTION, this is one of the two action strings that controlReceiver
     * is registered for in onCreate, and NotificationReceiver compares incoming intents against
     * both of them.
     */
    private final static String STOP_ACTION = "stopRelaxSea";

    // Amazon Store interface
    public static AmazonStore amazonStore;

    // Tracker
    public static Tracker tracker;

    // Preferences
    public static PreferenceStore settings;

    // Billing
    public static PremiumManager premiumManager;

    // Dialog
    private static Dialog loadingDialog;
    /**
     * Set by showPremiumAlert before a rewarded video is requested and read later in onRewarded.
     * Value 1 grants the sound in rewardSoundKey, 2 grants the favorites reward, and any other
     * value is only tracked. It is static so that showPremiumAlert, which is static and may run
     * for another Activity, can set it.
     */
    private static int rewardType;
    /**
     * Preference key that onRewarded stores a timestamp under when rewardType is 1. It is null
     * when the alert was opened for favorites.
     */
    private static String rewardSoundKey;
    /**
     * Set when the user agrees to watch a video, so that onRewardedVideoAdLoaded can measure how
     * long loading took and pick a time bucket for tracking.
     */
    private static long rewardRequestTime;
    /**
     * Consent SDK handle set by requestConsent. It stays null until that runs, which is why the
     * settings dialog checks it before writing a new consent status.
     */
    private ConsentInformation consentInfo;
    /**
     * Dialog style chosen in onCreate from night mode. Most AlertDialogs built in this class use
     * it, while the static showPremiumAlert works out its own copy.
     */
    private int dialogTheme;

    // Service
    public static SoundsService soundsService;
    /**
     * Becomes true only in onServiceConnected. Before that, soundsService may be null, so callers
     * test this flag before they touch the service.
     */
    public static boolean serviceBound = false;
    /**
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY and unregistered in releaseResources.
     */
    private NoisyAudioReceiver noisyReceiver;
    /**
     * Receives the pause/play and stop actions. It is registered in onCreate and unregistered in
     * releaseResources.
     */
    private NotificationReceiver controlReceiver;

    // Others
    private static MusicButtonsManager soundController;
    /**
     * Non-null while a sleep countdown runs. openCloseTimer uses null versus non-null to decide
     * whether to show the timer dialog or cancel the running timer.
     */
    private static CountDownTimer sleepTimer;
    /**
     * Rewarded video instance from setupRewardedVideoAd. releaseResources destroys it and sets it
     * to null, after which loadRewardedVideoAd skips loading.
     */
    private static RewardedVideoAd rewardedVideoAd;

    // Views
    private InfiniteViewPager viewPager;
    private TextView powerSavingMessage;
    private TextView audioFocusMessage;
    private TextView timerView;
    private View buttonsBackground;
    private View secondaryButtonsBackground;
    private ImageView closeSecondaryButton;
    private View oceanVolumeBackground;
    private ImageView oceanVolumeIcon;
    private SeekBar oceanVolumeSeekBar;
    private TextView oceanVolumeText;
    private ImageView deviceVolumeIcon;
    private SeekBar deviceVolumeSeekBar;
    private TextView deviceVolumeText;
    private ImageView timerButton;
    private ImageView musicButton;
    /**
     * Holds the play/stop button that was last tapped, captured in playStopOcean, so the settings
     * dialog can call playStopOcean again with the same view to stop the ocean.
     */
    private ImageView oceanPlayButton;
    private FrameLayout adContainer;
    private AdView bannerAd;
    /**
     * Created in loadInterstitialAd. requestInterstitial and showInterstitial both use it, and
     * showInterstitial checks for null before showing.
     */
    private InterstitialAd interstitialAd;

    // Handler
    Handler handler;
    /**
     * If both handler and this task are set, releaseResources removes the pending callbacks.
     */
    Runnable handlerTask;

    // Audio
    private AudioManager audioManager;
    /**
     * Created in onCreate and passed to both requestAudioFocus and abandonAudioFocus. The same
     * instance must be used for both so that abandoning releases the focus that was granted.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Every toast shown in this class through this field cancels the previous one first, so rapid
     * taps replace the message instead of queuing several toasts.
     */
    private Toast currentToast;
    /**
     * Stream volume recorded by reduceDeviceVolume so that restoreDeviceVolume can put it back.
     */
    int savedDeviceVolume;

    // Control variables
    private int oceanVolume = 50;
    /**
     * True while the secondary music controls are expanded. openCloseBtnMusic flips it and
     * closeButtons clears it.
     */
    private boolean buttonsOpen = false;
    /**
     * Limits "buttons_close" interstitials to one until releaseResources resets this flag.
     */
    private boolean interstitialShownOnClose = false;
    /**
     * Reported by releaseResources as the number_interstitial event.
     */
    int interstitialCount = 0;
    int interstitialFailures = 0;
    /**
     * Shared by the grid and list sound dialogs, so an interstitial is requested only on the first
     * pick from either dialog.
     */
    private int listSelectionCount = 0;
    /**
     * Counts page selections. The third one requests an interstitial, and releaseResources reports
     * the total.
     */
    private int pageSwipeCount = 0;
    int rewardCount = 0;
    /**
     * Makes releaseResources run its body once. It is set only after every step in that body has
     * finished without throwing.
     */
    private boolean released = false;
    /**
     * Set on a transient audio focus loss and cleared on focus gain. While it is true,
     * playStopOcean refuses to start or stop the ocean.
     */
    private boolean audioFocusLost = false;
    /**
     * Tracks whether the current page's sound is playing. onPageSelected uses it to swap the
     * player when the page changes.
     */
    boolean playing = false;

    // Billing
    private BillingHelper billingHelper;
    /**
     * Filled by queryPremiumSku when the premium SKU comes back. The premium dialog needs it for
     * both the price and the purchase flow.
     */
    private SkuDetails premiumSkuDetails;
    /**
     * Message from updateBillingError. The premium dialog displays it only when it is not empty.
     */
    private String billingError = "";

    /**
     * The binding callbacks set the static soundsService and serviceBound. Everything that waits
     * on the service reads those two fields rather than this object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to service, get an instance of the service
            SoundsService.LocalBinder binder = (SoundsService.LocalBinder) service;
            // LocalBinder hands back the running service instance directly, so later calls go
            // straight to it.
            soundsService = binder.getService();

            // Updates info
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Built once by createSoundListDialog in onCreate and shown again each time from the drawer.
     */
    private Dialog soundListDialog;
    private Dialog soundGridDialog;
    /**
     * Loaded in onCreate. releaseResources closes it and sets it to null, so it must not be used
     * after release.
     */
    private FavoritesManager favoritesManager;
    /**
     * Captured in onCreateOptionsMenu. The receivers and the options handler update its icon. It
     * is null until the menu has been created.
     */
    private MenuItem pausePlayMenuItem;

    /**
     * Index into MediaResources.getSoundIds for the page currently shown. The service uses it as
     * the key of the ocean player.
     */
    private int currentSoundId;
    /**
     * Sound that was playing before a page change, so replacePlayer can swap that player for the
     * new one.
     */
    private int previousSoundId;

    /**
     * Wraps the base context with ViewPump before the activity attaches, so the library's
     * inflation interceptors apply to every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Initializes the Mobile Ads SDK and sets the ad audio volume. Failures are swallowed so that
     * ad setup cannot stop the screen from working.
     */
    public void initializeAds() {
        try {
            Log.d("RelaxOcean", "Inizializzazione AdMob...");
            // The completion callback is empty, so requests may be sent before initialization
            // finishes.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // Imposta il volume degli annunci
            MobileAds.setAppVolume(getOceanVolumeFraction());
        } catch (Exception e) {
            // Errore
        }
    }

    /**
     * Collapses the secondary controls if they are open, and does nothing otherwise. The settings
     * dialog calls it with a null view, which is fine because the view is never read.
     */
    public void closeButtons(View view) {
        if (buttonsOpen) {
            // Mostra l'interstitial se attivo
            if (soundController.isActive()) {
                // Asks for an interstitial while some music track is still active.
                // showInterstitial makes this happen at most once through
                // interstitialShownOnClose.
                showInterstitial("buttons_close");
            }

            closeSecondaryButton.setVisibility(View.GONE);
            soundController.hideAllControls();
            secondaryButtonsBackground.setVisibility(View.GONE);

            // The main music button is switched to its off look only when no track is active, so
            // it stays lit while sounds keep playing in the background.
            if (! soundController.isActive()) {
                soundController.showOffState(musicButton, null, null);
            }

            buttonsOpen = false;
        }
    }

    /**
     * Hides the audio focus notice. Nothing is saved, so the notice can appear again on the next
     * permanent focus loss.
     */
    public void closeMessageAudiofocus(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Hides the power saving notice and records that it was seen. Turning power saving back on in
     * settings clears that record so the notice can show again.
     */
    public void closeMessagePowerSaving(View view) {
        view.setVisibility(View.GONE);
        settings.setMsgPowerSavingShown(true);
    }

    /**
     * Each menu id is tracked, then handled by its own case. Whatever the case did, the drawer is
     * closed at the end and the click is reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            // Shows the attributions layout in a dialog with a close button.
            case R.id.nav_info:
                tracker.trackEvent("left_menu", "attributions");

                AlertDialog.Builder builderAttributions = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builderAttributions.setTitle(R.string.menu_info);
                builderAttributions.setIcon(R.drawable.ic_material_cc);
                builderAttributions.setView(getLayoutInflater().inflate(R.layout.attributions, null));
                builderAttributions.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builderAttributions.show();
                break;

            // Asks for confirmation before building a support email with device details in the
            // body.
            case R.id.nav_contact:
                tracker.trackEvent("left_menu", "contact");

                AlertDialog.Builder builderMail = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builderMail.setIcon(R.drawable.ic_material_mail);
                builderMail.setTitle(R.string.alert_mail_title);
                builderMail.setMessage(R.string.alert_mail_message);
                builderMail.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builderMail.setPositiveButton(R.string.alert_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PackageManager pm = getPackageManager();

                        // Informazioni utente dispositivo
                        String versionName = "Not available";
                        // If the package lookup fails, versionName keeps its "Not available"
                        // default instead of aborting the email.
                        try {
                            versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }

                        // Diagnostic text placed in the email body: OS release and API level, CPU
                        // architecture, model and product, app version and the power saving
                        // setting.
                        String deviceInfo = "*** DO NOT REMOVE ***" +
                                "\nAndroid Version: " + Build.VERSION.RELEASE +
                                "\nAPI Level: " + Build.VERSION.SDK_INT +
                                "\nCPU Architecture: " + System.getProperty("os.arch") +
                                "\nDevice: " + Build.MODEL + " " + Build.PRODUCT +
                                "\nApp Version: " + versionName +
                                "\nPower Saving: " + settings.isPowerSavingEnabled() + "\n\n";

                        String subject = getText(R.string.label_object_mail).toString();

                        // The subject gets a suffix for the Amazon or premium build, with Amazon
                        // checked first. premiumManager is null for Amazon users, hence the null
                        // check in the second branch.
                        if (amazonStore.isAmazonUser()) {
                            // Amazon
                            subject += " - Amazon version";
                        } else if (premiumManager != null && premiumManager.isPremiumPurchased()) {
                            // Premium version
                            subject += " - Premium version";
                        }

                        // Apre client di posta
                        ShareCompat.IntentBuilder emailIntentBuilder = ShareCompat.IntentBuilder.from(MainActivity.this);
                        emailIntentBuilder.setType("text/plain");
                        emailIntentBuilder.setChooserTitle(R.string.label_menu_send);
                        emailIntentBuilder.setEmailTo(new String[]{"support@relaxapps.example"});
                        emailIntentBuilder.setSubject(subject);
                        emailIntentBuilder.setText(deviceInfo);

                        // Built from ShareCompat so that type, recipient, subject and body are all
                        // carried in a single intent.
                        Intent emailIntent = emailIntentBuilder.getIntent();

                        // Verifica che esista l'app che possa gestire l'operazione
                        if (emailIntent.resolveActivity(pm) != null) {
                            // Opens the client
                            startActivity(emailIntent);
                        } else {
                            // resolveActivity returned null, so starting the intent would fail
                            // with no email client installed; a toast is shown in its place.
                            if (currentToast != null) {
                                currentToast.cancel();
                            }
                            currentToast = Toast.makeText(MainActivity.this,
                                    R.string.error_no_client_email, Toast.LENGTH_SHORT);
                            currentToast.show();
                        }
                    }
                });
                builderMail.show();
                break;

            case R.id.nav_rating:
                tracker.trackEvent("left_menu", "rating");
                openRatingPage();
                break;

            // The text to share is the localized message followed by a store link for this
            // package, either the Amazon or the Google Play web URL.
            case R.id.nav_sharing:
                tracker.trackEvent("left_menu", "sharing");

                String textToShare = getString(R.string.label_share_text);

                if (amazonStore.isAmazonUser()) {
                    textToShare += " http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
                } else {
                    textToShare += " https://play.google.com/store/apps/details?id=" + getPackageName();
                }

                ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(this);
                shareIntentBuilder.setType("text/plain");
                shareIntentBuilder.setChooserTitle(R.string.label_menu_share);
                shareIntentBuilder.setText(textToShare);
                shareIntentBuilder.startChooser();
                break;

            // The list dialog is created in onCreate. The null check covers a click arriving
            // before it exists.
            case R.id.nav_ocean_sounds:
                tracker.trackEvent("left_menu", "list_sounds");
                if (soundListDialog != null) {
                    soundListDialog.show();
                }
                break;

            // Favorites open for premium purchasers, holders of the favorites reward and Amazon
            // users. Everyone else gets showPremiumAlert with type 2, which offers a rewarded
            // video.
            case R.id.nav_favorite_ocean_sounds:
                tracker.trackEvent("left_menu", "list_favorite_sounds");
                if ((premiumManager != null && premiumManager.isPremiumPurchased()) || settings.hasFavoritesReward()
                        || amazonStore.isAmazonUser()) {
                    showFavoriteSoundsDialog();
                } else {
                    showPremiumAlert(MainActivity.this, getText(R.string.label_premium).toString(),
                            2, null);
                }
                break;

            // Uses the same access rule as the favorites list: without premium, reward or Amazon,
            // the rewarded video offer appears in place of the erase dialog.
            case R.id.nav_delete_favorites:
                tracker.trackEvent("left_menu", "delete_favorites");
                if ((premiumManager != null && premiumManager.isPremiumPurchased()) || settings.hasFavoritesReward()
                        || amazonStore.isAmazonUser()) {
                    showDeleteFavoritesDialog();
                } else {
                    showPremiumAlert(MainActivity.this, getText(R.string.label_premium).toString(),
                            2, null);
                }
                break;

            case R.id.nav_settings:
                tracker.trackEvent("left_menu", "settings");
                showSettingsDialog();
                break;

            // Amazon users get a web link opened in a new task. Others get a market search intent.
            // A missing store app raises ActivityNotFoundException, which is turned into a toast.
            case R.id.nav_other_apps:
                tracker.trackEvent("left_menu", "other_apps");
                try {
                    Intent intent = null;
                    if (amazonStore.isAmazonUser()) {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()
                                        + "&showAll=1"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:ExampleDeveloper"));
                    }
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Nessuna app per il download trovata
                    if (currentToast != null) {
                        currentToast.cancel();
                    }
                    currentToast = Toast.makeText(MainActivity.this, R.string.error_app_store_not_found,
                            Toast.LENGTH_SHORT);
                    currentToast.show();
                }
                break;

            // Builds the upgrade dialog from the cached SKU details and the last billing error,
            // both filled by queryPremiumSku.
            case R.id.nav_premium:
                tracker.trackEvent("left_menu", "premium");

                AlertDialog.Builder builderUpgrade = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builderUpgrade.setTitle(R.string.alert_upgrade_title);
                builderUpgrade.setIcon(R.drawable.ic_material_premium);
                View dialogLayout = getLayoutInflater().inflate(R.layout.premium, null);
                builderUpgrade.setView(dialogLayout);

                TextView price = dialogLayout.findViewById(R.id.price);
                price.setTypeface(null, Typeface.BOLD);

                // Price
                if (premiumSkuDetails == null || premiumSkuDetails.getPrice().isEmpty()) {
                    // A dash is shown while the SKU query has not answered or returned an empty
                    // price.
                    price.setText("-");
                } else {
                    price.setText(premiumSkuDetails.getPrice());
                }

                // Error message
                if (!billingError.equals("")) {
                    // Makes the otherwise hidden error field visible with the message from
                    // updateBillingError.
                    TextView txtError = dialogLayout.findViewById(R.id.errorMessage);
                    txtError.setText(billingError);
                    txtError.setVisibility(View.VISIBLE);
                }

                builderUpgrade.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                        tracker.trackEvent("billing", "premium_cancel");
                        dialog.cancel();
                    }
                });

                // Buying needs three things: SKU details, a billing helper, and a connection
                // response code above -1. If any is missing, the purchase is not started and a
                // "not available" message is shown.
                builderUpgrade.setPositiveButton(R.string.alert_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Buy
                        if (premiumSkuDetails != null && billingHelper != null &&
                                billingHelper.getConnectionResponseCode() > -1) {

                            // Beyond this point the purchase result is handled by the listener
                            // that PremiumManager gave BillingHelper in onCreate.
                            tracker.trackEvent("billing", "premium_upgrade");
                            billingHelper.launchPurchaseFlow(premiumSkuDetails);

                        } else {
                            // Errore
                            tracker.trackEvent("billing", "premium_upgrade_error");
                            showMessageDialog(null, getText(R.string.label_upgrade_not_available).toString());
                        }
                    }
                });

                builderUpgrade.show();
                break;

            default:
                tracker.trackEvent("left_menu", "not_identified");
        }

        // Runs after every case, including default, so the drawer closes whichever item was
        // picked.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Ad listener that pauses the sound service while an interstitial is open and resumes it when
     * the ad closes. It keeps the personalization choice so the next request reuses it.
     */
    private class InterstitialAdListener extends AdListener {

        private boolean personalizableAd;

        InterstitialAdListener(boolean personalizableAd) {
            this.personalizableAd = personalizableAd;
        }

        /**
         * On close, the next interstitial is loaded straight away so one is ready for the next
         * trigger.
         */
        @Override
        public void onAdClosed() {
            tracker.trackEvent("interstitial", "closed");
            requestInterstitial(personalizableAd);

            // Resume service if paused
            if (serviceBound) {
                soundsService.resumePlayers(false);
            }
        }

        @Override
        public void onAdFailedToLoad(int error) {
            tracker.trackEvent("interstitial", "load_failure_error_code_" + error);
        }

        @Override
        public void onAdLeftApplication() {
            tracker.trackEvent("interstitial", "click");
        }

        /**
         * Pauses the players and gives up audio focus so the ad's audio does not play over the
         * ocean sounds.
         */
        @Override
        public void onAdOpened() {
            tracker.trackEvent("interstitial", "opened");

            // Pause service
            if (serviceBound) {
                soundsService.pausePlayers(false);
            }
            abandonAudioFocus();
        }
    }

    /**
     * Creates a fresh InterstitialAd each time consent is settled and loads it immediately with
     * the chosen personalization.
     */
    private void loadInterstitialAd(boolean personalizableAd) {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER");
        interstitialAd.setAdListener(new it.mm.android.relaxbeach.InterstitialAdListener(this, personalizableAd));
        requestInterstitial(personalizableAd);
    }

    /**
     * Requires interstitialAd to be non-null, so loadInterstitialAd must have run first.
     * Non-personalized requests carry the AdMob "npa" network extra set to "1".
     */
    final void requestInterstitial(boolean personalizableAd) {
        AdRequest.Builder builder;
        if (personalizableAd) {
            builder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest request = builder.build();
        interstitialAd.loadAd(request);
    }

    /**
     * Gets the shared rewarded video instance and wires its callbacks. This must run before
     * loadRewardedVideoAd, otherwise that method sees null and skips the load.
     */
    public void setupRewardedVideoAd() {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Grants whatever showPremiumAlert asked for through the static rewardType and
                // rewardSoundKey fields.
                switch (rewardType) {
                    case 1: // Sound
                        tracker.trackEvent("rewarded_video", "reward_sound_" + rewardSoundKey);
                        long timestamp = System.currentTimeMillis();
                        // Stores the reward time under the sound's own key. Code that checks the
                        // reward can compare against this timestamp.
                        settings.putLongValue(rewardSoundKey, timestamp);
                        soundController.hideTrackById(rewardSoundKey);
                        break;
                    case 2: // Favorites
                        tracker.trackEvent("rewarded_video", "reward_favorites");
                        // Stores the time of the favorites reward. settings.hasFavoritesReward is
                        // what the favorites checks in this class consult.
                        settings.setFavoritesRewardTimestamp(System.currentTimeMillis());
                        break;
                    default:
                        tracker.trackEvent("rewarded_video", "no_reward");
                }
                // The success dialog is shown for every reward type, including the untracked
                // default case.
                showMessageDialog(null, getText(R.string.label_reward_success).toString());
            }

            @Override
            public void onRewardedVideoStarted() {
                // Pause service
                if (serviceBound) {
                    soundsService.pausePlayers(false);
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Resume service
                if (serviceBound) {
                    soundsService.resumePlayers(false);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                tracker.trackEvent("rewarded_video", "left_app");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                // Time from the "watch" tap to load, in milliseconds. For example 7,300 ms fails
                // the 5,000 test and passes the 10,000 test, so it is tracked as
                // loading_time_5_10_secs.
                long rewardLoadingTime = System.currentTimeMillis() - rewardRequestTime;
                String category;
                if (rewardLoadingTime <= 5000) {
                    category = "loading_time_less_5_secs";
                } else if (rewardLoadingTime <= 10000) {
                    category = "loading_time_5_10_secs";
                } else if (rewardLoadingTime <= 15000) {
                    category = "loading_time_10_15_secs";
                } else if (rewardLoadingTime <= 20000) {
                    category = "loading_time_15_20_secs";
                } else if (rewardLoadingTime <= 25000) {
                    category = "loading_time_20_25_secs";
                } else if (rewardLoadingTime <= 30000) {
                    category = "loading_time_25_30_secs";
                } else {
                    category = "loading_time_more_30_secs";
                }
                tracker.trackEvent("rewarded_video", category);

                // The load can finish after the activity is gone. Dismissing the loading dialog
                // and showing the video are skipped in that case.
                if (! isDestroyed()) {
                    // Chiude il dialog del caricamento
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The video is shown as soon as it loads, so the user does not have to tap
                    // again.
                    showRewardedVideo();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {}

            @Override
            public void onRewardedVideoAdFailedToLoad(int error) {
                tracker.trackEvent("rewarded_video", "load_failure_error_code_" + error);

                // The same destroyed check applies on failure. The loading dialog is replaced by
                // an error message.
                if (! isDestroyed()) {
                    // Chiude il dialog del caricamento
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showMessageDialog(null, getText(R.string.label_reward_error).toString());
                }
            }

            @Override
            public void onRewardedVideoCompleted() {}
        });
    }

    /**
     * Static so that the static showPremiumAlert can call it. Both branches load the same ad unit
     * and differ only in the "npa" extra, and both skip the load if the instance was released.
     */
    private static void loadRewardedVideoAd(boolean personalizableAd) {
        AdRequest request;
        if (personalizableAd) {
            request = new AdRequest.Builder().build();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.loadAd("REWARDED_AD_UNIT_ID_PLACEHOLDER", request);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.loadAd("REWARDED_AD_UNIT_ID_PLACEHOLDER", request);
            }
        }
    }

    /**
     * Calls show only once the ad reports it is loaded. Otherwise nothing happens.
     */
    private void showRewardedVideo() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            // Show ad
            rewardedVideoAd.show();
        }
    }

    /**
     * Saves slider state, stops timers and callbacks, gives up audio focus, unregisters receivers,
     * closes billing and favorites, unbinds the service and destroys ads. Several exit paths call
     * it before finish and onDestroy calls it again, so the released flag makes the later calls
     * return at once.
     */
    private void releaseResources() {

        if (released) {
            return;
        }

        try {
            // Reports this session's swipe and interstitial counts before anything is torn down.
            tracker.trackEvent("number_pages", String.valueOf(pageSwipeCount));
            tracker.trackEvent("number_interstitial", String.valueOf(interstitialCount));

            // Salva il volume attuale dell'oceano
            settings.setOceanVolume(oceanVolumeSeekBar.getProgress());

            // Salva il volume attuale per lo slider della musica
            settings.setMusicVolume(soundController.getGlobalVolume());

            // Removes pending posts of handlerTask so they cannot run after release.
            if (handler != null && handlerTask != null) {
                handler.removeCallbacks(handlerTask);
            }

            // Chiude il dialog del caricamento
            if (loadingDialog != null && loadingDialog.isShowing()) {
                // Dismisses a rewarded video loading dialog that is still open, so it does not
                // outlive the activity.
                loadingDialog.dismiss();
            }

            // Abbandona l'audio focus
            if (audioManager != null) {
                // Uses the same listener instance that was given to requestAudioFocus.
                audioManager.abandonAudioFocus(audioFocusListener);
            }

            // Annulla la registrazione dei broadcast receiver
            try {
                // The inner try catches the exception that unregisterReceiver throws for a
                // receiver that is not registered, so the rest of the release still runs.
                unregisterReceiver(noisyReceiver);
                unregisterReceiver(controlReceiver);
            } catch (Exception ignored) {}

            // Ends the billing connection; billingHelper is null for Amazon users.
            if (billingHelper != null) {
                billingHelper.destroy();
            }

            // Closes favorites storage and sets the field to null, so later callers see that it is
            // gone.
            if (favoritesManager != null) {
                favoritesManager.close();
                favoritesManager = null;
            }

            // Cancelling stops further onTick and onFinish calls. onFinish itself calls this
            // method, and the released flag keeps that from repeating.
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }

            // Annulla il binding dal servizio
            if (serviceBound) {
                // Unbinding happens only if the connection completed, and the flag is cleared so
                // later code stops using soundsService.
                unbindService(serviceConnection);
                serviceBound = false;
            }

            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }

            // Destroys the rewarded video ad and sets the static field to null, so a later
            // loadRewardedVideoAd is skipped until setupRewardedVideoAd runs again.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
                rewardedVideoAd = null;
            }

            // Removes the listener so that a late ad event cannot call into this activity.
            if (interstitialAd != null) {
                interstitialAd.setAdListener(null);
            }

            interstitialShownOnClose = false;
            // Set last, so that if any step throws, released stays false and a later call tries
            // the whole sequence again.
            released = true;

        } catch (Exception e) {
            // An exception here is tracked rather than rethrown, so the exit path that called this
            // still finishes.
            tracker.trackEvent("errors", "releaseResources: " + e.getMessage());
        }
    }

    /**
     * The first back press closes an open drawer. Otherwise the app exits, possibly after a rating
     * prompt.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);

        } else {
            // Verifica se il rating deve essere richiesto all'uscita
            if (settings.isAlertRatingEnabled()) {
                // Rating prompt with three buttons. Each one releases resources and finishes, and
                // they differ only in whether the prompt is turned off and whether the store
                // opens.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, dialogTheme);
                builder.setIcon(R.drawable.ic_material_info);
                builder.setTitle(R.string.label_rating_title);
                builder.setMessage(R.string.label_rating_message);
                // "Never" turns off future prompts and then exits.
                builder.setNeutralButton(R.string.label_rating_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.trackEvent("exit", "rating_never");
                        settings.setAlertRatingEnabled(false);
                        dialog.cancel();

                        // Close the application
                        releaseResources();
                        MainActivity.this.finish();
                    }
                });
                // "Later" leaves the prompt enabled, so it appears again on the next exit.
                builder.setNegativeButton(R.string.label_rating_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.trackEvent("exit", "rating_later");
                        dialog.cancel();

                        // Close the application
                        releaseResources();
                        MainActivity.this.finish();
                    }
                });
                // "OK" opens the store page, turns off future prompts and then exits.
                builder.setPositiveButton(R.string.label_rating_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.trackEvent("exit", "rating_confirm");
                        openRatingPage();
                        settings.setAlertRatingEnabled(false);

                        // Close the application
                        releaseResources();
                        MainActivity.this.finish();
                    }
                });
                builder.show();
            } else {
                // Close the application
                releaseResources();
                // With no prompt to show, resources are released and the default back behaviour
                // ends the activity.
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the whole screen in one pass. Preferences and theme come first, then the views,
     * helpers, drawer, pager, sliders, focus listener, service binding, receivers and sound
     * dialogs. Work that needs the service happens later, once the asynchronous binding completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Prefs
        MainActivity.settings = new PreferenceStore(this);

        // Night Mode
        if (settings.isNightMode()) {
            // setTheme must come before super.onCreate and setContentView so that the night theme
            // applies to the inflated layout. This is why settings is created before anything
            // else.
            setTheme(R.style.AppThemeNightMode);
            dialogTheme = R.style.CustomAlertDialogNightMode;
        } else {
            dialogTheme = R.style.CustomAlertDialog;
        }

        // Everything below depends on the theme chosen above.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Views
        timerView = findViewById(R.id.tvTimer);
        powerSavingMessage = findViewById(R.id.tvMsgPowerSaving);
        audioFocusMessage = findViewById(R.id.tvMsgAudiofocus);
        buttonsBackground = findViewById(R.id.backgroundButtons);
        secondaryButtonsBackground = findViewById(R.id.backgroundSecondaryButtons);
        oceanVolumeBackground = findViewById(R.id.backgroundOceanVolume);

        // Night mode also recolors message, timer and button backgrounds that do not follow the
        // theme.
        if (settings.isNightMode()) {
            powerSavingMessage.setBackgroundResource(R.color.nm_msgBackground);
            audioFocusMessage.setBackgroundResource(R.color.nm_msgBackground);
            timerView.setBackgroundResource(R.color.nm_timerBackground);
            buttonsBackground.setBackgroundResource(R.color.nm_buttonsBackground);
            secondaryButtonsBackground.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
            oceanVolumeBackground.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
        }

        closeSecondaryButton = findViewById(R.id.ivCloseSecondaryButtons);
        oceanVolumeIcon = findViewById(R.id.imgVolumeOcean);
        oceanVolumeSeekBar = findViewById(R.id.sbVolumeOcean);
        oceanVolumeText = findViewById(R.id.txtVolumeOcean);
        deviceVolumeIcon = findViewById(R.id.imgVolumeDevice);
        deviceVolumeSeekBar = findViewById(R.id.sbVolumeDevice);
        deviceVolumeText = findViewById(R.id.txtVolumeDevice);
        timerButton = findViewById(R.id.btnTimer);
        musicButton = findViewById(R.id.btnMusic);

        // Tracker
        tracker = new Tracker(this);

        // Amazon store interface
        amazonStore = new AmazonStore(this);

        // Sound controller
        soundController = new MusicButtonsManager(this);

        // Google Play Billing
        if (!amazonStore.isAmazonUser()) {
            // Google Play billing is set up only for non-Amazon users. PremiumManager supplies the
            // purchase listener that BillingHelper reports to.
            premiumManager = new PremiumManager(this);
            billingHelper = new BillingHelper(this, premiumManager.getBillingListener());
        } else {
            tracker.trackEvent("user_status", "amazon_user");
        }

        // Loads favorites data
        favoritesManager = new FavoritesManager(this);
        // Favorites must be loaded before the pager adapter and the start page are worked out,
        // because both read from favoritesManager.
        favoritesManager.load();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer, and syncState shows the
        // icon that matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Navigation view
        NavigationView navigationView = findViewById(R.id.nav_view);
        View navView = navigationView.getHeaderView(0);
        LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) navView.getLayoutParams();
        // Moves the drawer header down by the status bar height so it does not sit under the
        // status bar.
        marginParams.setMargins(0, getStatusBarHeight(), 0, 0);
        navView.setLayoutParams(marginParams);
        if (settings.isNightMode()) {
            navigationView.setBackgroundResource(R.color.nm_navigationViewBackground);
        }
        navigationView.setNavigationItemSelectedListener(this);

        // Landscape mode
        boolean landscapeAllowed = getResources().getBoolean(R.bool.isTablet);
        // Landscape is kept only when the tablet resource flag is set and the device is already in
        // landscape. Otherwise the activity is locked to portrait.
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        int[] drawables;
        // The orientation decides which background set is used. Its length then drives the
        // page-to-sound modulo in onPageSelected.
        if (landscapeAllowed && isLandscape) {
            // usage in landscape mode
            tracker.trackEvent("events", "landscape_usage");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            drawables = MediaResources.getLandscapeBackgrounds();
        } else {
            // usage in portrait mode (default)
            tracker.trackEvent("events", "portrait_usage");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            drawables = MediaResources.getBackgroundImages();
        }

        // Immagini utilizzate nella ViewPager
        SoundPagerAdapter adapterImages = new SoundPagerAdapter(this, drawables,
                getResources().getStringArray(R.array.ocean_title_array), favoritesManager);
        // LoopPagerAdapter wraps the scene adapter so that swiping can go round; the pager
        // positions it produces are reduced with a modulo below.
        LoopPagerAdapter wrappedAdapter = new LoopPagerAdapter(adapterImages);

        // Set the view pager adapter
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(wrappedAdapter);

        // Page change listener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Detect the sound index from the page
                int imagesNumber = drawables.length;
                // Maps the looping pager position to a scene index. For example, with 10 images
                // position 23 gives 23 % 10 = 3.
                int pos = position % imagesNumber;
                currentSoundId = MediaResources.getSoundIds()[pos];

                // Only the third selection requests an interstitial, because the count keeps
                // growing past 3.
                pageSwipeCount++;
                if (pageSwipeCount == 3) {
                    showInterstitial("swipe");
                }

                // While playing, the old sound's player is replaced by the new page's sound at the
                // current slider volume.
                if (serviceBound && playing) {
                    soundsService.replacePlayer(previousSoundId, currentSoundId, oceanVolumeSeekBar.getProgress());
                }

                // Remembered so that the next page change knows which player to replace.
                previousSoundId = currentSoundId;
            }
        });

        // Last page saved by favoritesManager, or -1 if there is none.
        int startPageId = favoritesManager.getLastPosition();

        // Restoring the last page is a premium, reward or Amazon feature. Other users start
        // wherever the pager starts, reduced to a scene index.
        if ((settings.isPremium() || settings.hasFavoritesReward() || amazonStore.isAmazonUser())
                && startPageId != -1) {
            // Set last position in case of premium user, Amazon user or with reward
            viewPager.setCurrentItem(startPageId);
        } else {
            startPageId = (viewPager.getCurrentItem() % drawables.length);
        }

        // startPageId is used directly as an index into the sound ids.
        currentSoundId = MediaResources.getSoundIds()[startPageId];
        previousSoundId = currentSoundId;

        // Ocean volume
        oceanVolume = settings.getOceanVolume();
        // Restoring progress fires onProgressChanged, but serviceBound is still false at this
        // point, so no player is touched.
        oceanVolumeSeekBar.setProgress(oceanVolume);
        // Changes to the ocean volume go to the current sound's player while the service is bound.
        // The value is kept in oceanVolume once the drag ends.
        oceanVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (serviceBound) {
                    soundsService.setPlayerVolume(currentSoundId, progress);
                    oceanVolumeText.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Save current volume
                oceanVolume = seekBar.getProgress();
            }
        });

        // Device volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Writes the slider value straight to the music stream and switches the icon to "off" at
        // 0. An exception from setStreamVolume is ignored so the slider stays usable.
        deviceVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    deviceVolumeIcon.setImageResource(R.drawable.ic_material_volume_off);
                } else {
                    deviceVolumeIcon.setImageResource(R.drawable.ic_material_volume_on);
                }
                deviceVolumeText.setText(String.valueOf(progress));
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } catch (Exception ignored) {}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Controlla una eventuale impossibilità di modificare il volume del dispositivo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // isVolumeFixed exists only from API 21. When the device does not allow volume
                    // changes, the user is told as soon as they start dragging.
                    if (audioManager.isVolumeFixed()) {
                        tracker.trackEvent("errors", "volume_modification_not_allowed");
                        if (currentToast != null) {
                            currentToast.cancel();
                        }
                        currentToast = Toast.makeText(MainActivity.this, R.string.error_volume_device, Toast.LENGTH_SHORT);
                        currentToast.show();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // AudioFocus listener
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Reacts to focus changes only when the service is bound, has players and is not
                // paused. A permanent loss just shows the notice, while transient losses pause
                // playback until focus comes back.
                try {
                    // Se il servizio è in esecuzione
                    if (serviceBound) {
                        // Se non è in pausa
                        if (soundsService.getPlayers().size() > 0 && !soundsService.isPaused()) {
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                tracker.trackEvent("events", "audiofocus_loss_permanent");
                                // Mostra una notifica all'utente
                                audioFocusMessage.setVisibility(View.VISIBLE);
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                // Metti in pausa il servizio
                                tracker.trackEvent("events", "audiofocus_loss_transient");
                                // Setting this blocks playStopOcean until focus returns.
                                audioFocusLost = true;
                                soundsService.pausePlayers(false);

                            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                tracker.trackEvent("events", "audiofocus_gain");
                                // On gain the flag is cleared and the players are resumed.
                                audioFocusLost = false;
                                // Riprendi servizio
                                soundsService.resumePlayers(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    tracker.trackEvent("errors", "OnAudioFocusChangeListener: " + e.getMessage());
                }
            }
        };

        // Bind service
        bindService(new Intent(this, SoundsService.class), serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        // Crea l'intent filter per le cuffie
        IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The noisy broadcast is sent when audio output is about to switch away from headphones;
        // the receiver pauses playback at that point.
        noisyReceiver = new NoisyAudioReceiver();
        registerReceiver(noisyReceiver, noisyIntentFilter);

        // Crea l'intent filter per i pulsanti
        IntentFilter controlIntentFilter = new IntentFilter();
        // The same receiver handles both actions and tells them apart in onReceive.
        controlIntentFilter.addAction(PAUSE_PLAY_ACTION);
        controlIntentFilter.addAction(STOP_ACTION);
        controlReceiver = new NotificationReceiver();
        registerReceiver(controlReceiver, controlIntentFilter);

        // Dialog con griglia di suoni
        createSoundGridDialog();

        // Dialog con lista di suoni
        createSoundListDialog();

        // Check network
        if (isNetworkConnected()) {
            // Online/offline is tracked once, at startup.
            tracker.trackEvent("events", "device_online");
        } else {
            tracker.trackEvent("events", "device_offline");
        }
    }

    /**
     * The menu is rebuilt whenever invalidateOptionsMenu is called. The pause/play item is visible
     * only when the service has players, and its icon shows the action a tap would take.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        try {
            // Icona di riproduzione
            pausePlayMenuItem = menu.findItem(R.id.action_pause_play);
            if (pausePlayMenuItem != null) {
                if (serviceBound && soundsService.getPlayers().size() > 0) {
                    if (soundsService.isPaused()) {
                        pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);
                    } else {
                        pausePlayMenuItem.setIcon(R.drawable.ic_menu_pause);
                    }
                    pausePlayMenuItem.setVisible(true);
                } else {
                    pausePlayMenuItem.setVisible(false);
                    // With nothing playing, the bound service's paused flag is cleared so the next
                    // sound starts unpaused. Any exception is only tracked so the menu still inflates.
                    if (serviceBound) soundsService.setPaused(false);
                }
            }
        } catch (Exception e) {
            tracker.trackEvent("errors", "menu_error: " + e.getMessage());
        }

        return true;
    }

    /**
     * The pause/play item switches between pause and resume depending on the service's paused
     * flag. With no players, the tap is consumed and nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_pause_play:
                if (serviceBound && soundsService.getPlayers().size() > 0 && ! soundsService.isPaused()) {
                    // In esecuzione, metti in pausa
                    tracker.trackEvent("top_menu", "pause");
                    // Passing true here, unlike the focus and ad paths which pass false, tells the
                    // service this is a pause or resume requested by the user.
                    soundsService.pausePlayers(true);
                    item.setIcon(R.drawable.ic_menu_play);
                } else if (serviceBound && soundsService.getPlayers().size() > 0 && soundsService.isPaused()) {
                    tracker.trackEvent("top_menu", "play");
                    soundsService.resumePlayers(true);
                    item.setIcon(R.drawable.ic_menu_pause);
                }
                return true;

            case R.id.action_relaxing_apps:
                tracker.trackEvent("top_menu", "relaxing_apps");
                showRelaxingAppsDialog();
                return true;
        }

        // Ids not handled here, such as the drawer toggle, go to the default handler.
        return super.onOptionsItemSelected(item);
     }

    /**
     * The device slider's range and value are re-read on every resume, because the stream volume
     * may have changed outside the app.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resume the Ad
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }

        // Volume sliders
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Slider del volume del dispositivo
        deviceVolumeSeekBar.setMax(maxVolume);
        deviceVolumeSeekBar.setProgress(currentVolume);
        deviceVolumeText.setText(String.valueOf(currentVolume));
    }

    /**
     * Pauses both ad types while the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pause the Ad
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    /**
     * Release has to happen before the superclass tears down the activity. If an exit path has
     * already released, this call returns at once.
     */
    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * The volume keys are consumed and sent to the device slider, so the slider, its label and the
     * stream stay in step.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Modifica volume dispositivo
            changeDeviceVolume(1);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Modifica volume dispositivo
            changeDeviceVolume(-1);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the device slider by one step, clamped to its range. The new progress is written to
     * the stream by the slider listener.
     */
    private void changeDeviceVolume(int step) {
        int maxVolume = deviceVolumeSeekBar.getMax();
        int volume = deviceVolumeSeekBar.getProgress();
        // Modifica solo se il nuovo valore resta entro i limiti dello slider
        if ((volume == maxVolume && step < 0) || (volume == 0 && step > 0)
                || (volume != maxVolume && volume != 0)) {
            // The step is applied unless it would leave the range. For example, with max 15 and
            // volume 15 a +1 keeps 15 and a -1 gives 14; at 0 a -1 keeps 0.
            volume += step;
        }
        deviceVolumeSeekBar.setMax(maxVolume);
        deviceVolumeSeekBar.setProgress(volume);
        deviceVolumeText.setText(String.valueOf(volume));
    }

    /**
     * Opens or closes the secondary music controls. The closing branch follows the same steps as
     * closeButtons.
     */
    public void openCloseBtnMusic(View view) {
        if (buttonsOpen) {
            if (soundController.isActive()) {
                showInterstitial("buttons_close");
            }

            closeSecondaryButton.setVisibility(View.GONE);
            soundController.hideAllControls();
            secondaryButtonsBackground.setVisibility(View.GONE);

            if (! soundController.isActive()) {
                soundController.showOffState(musicButton, null, null);
            }
        } else {
            // Opening always lights the music button, whether or not a track is active.
            closeSecondaryButton.setVisibility(View.VISIBLE);
            soundController.showAllControls();
            secondaryButtonsBackground.setVisibility(View.VISIBLE);
            soundController.showOnState(musicButton, null, null, 0);
        }

        // Flipped only after one of the branches has run, so the flag matches what is on screen.
        buttonsOpen = !buttonsOpen;
    }

    /**
     * With no timer running, shows a dialog to choose a duration or a stop time. With a timer
     * running, the same tap cancels it together with any fade it started.
     */
    public void openCloseTimer(View view) {
        // Timer pulsante sullo schermo
        if (sleepTimer == null) {

            tracker.trackEvent("buttons", "timer_set");

            AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
            builder.setTitle(R.string.action_timer);
            View timerLayout = getLayoutInflater().inflate(R.layout.timer_clock, null);
            builder.setView(timerLayout);

            final TextView duration = timerLayout.findViewById(R.id.tvDuration);
            final TextView stopTime = timerLayout.findViewById(R.id.tvStopTime);

            // The mode stored from last time decides which option is highlighted and sets
            // timerByDuration, which the Close button reads.
            if (settings.isDurationTimer()) {
                timerByDuration = true;
                duration.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_btn_timer_on));
                duration.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
            } else {
                timerByDuration = false;
                stopTime.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_btn_timer_on));
                stopTime.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
            }

            // Choosing duration restyles both options only if the mode actually changes.
            duration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! timerByDuration) {
                        timerByDuration = true;
                        stopTime.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
                        stopTime.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));
                        duration.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                        duration.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
                    }
                }
            });

            stopTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerByDuration) {
                        timerByDuration = false;
                        duration.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
                        duration.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));
                        stopTime.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                        stopTime.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
                    }
                }
            });

            // The picker starts from the saved hours and minutes, in 24-hour view, so the same
            // value can mean a length or a time of day.
            int[] savedTime = settings.getTimerHoursAndMinutes();
            final TimePicker picker = timerLayout.findViewById(R.id.timerPicker);
            picker.setIs24HourView(true);
            picker.setCurrentHour(savedTime[0]);
            picker.setCurrentMinute(savedTime[1]);

            // Close applies the picker value through setTimer. A 00:00 pick there turns the button
            // off again.
            builder.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setTimer(timerByDuration, picker.getCurrentHour(), picker.getCurrentMinute());
                }
            });

            // Cancel turns off the timer button, which was lit when the dialog opened.
            builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    soundController.showOffState(timerButton, null, null);
                }
            });

            builder.show();

            // The button is lit as soon as the dialog appears. Cancel or a zero time turns it off
            // again.
            soundController.showOnState(timerButton, null, null, 0);

        } else {
            // Rimuovi il timer
            tracker.trackEvent("buttons", "timer_remove");
            // Any fade the timer had begun is cancelled too. soundsService is used here without
            // the serviceBound check.
            soundsService.cancelFade();
            sleepTimer.cancel();
            sleepTimer = null;
            timerView.setVisibility(View.GONE);
            soundController.showOffState(timerButton, null, null);
        }
    }

    /**
     * Duration versus stop-time mode for the open timer dialog. It is a field because the option
     * listeners and the Close button all share it.
     */
    private boolean timerByDuration;

    /**
     * Turns the picker's hours and minutes into a countdown length in milliseconds, saves the
     * chosen mode and minutes, and starts the timer. 00:00 starts nothing.
     */
    private void setTimer(boolean byDuration, int hourOfDay, int minute) {

        int millis = 0;

        if (hourOfDay != 0 || minute != 0) {
            if (byDuration) {
                // Minutes converted to milliseconds
                millis += minute * 60 * 1000;
                // Duration mode adds the hours to the minutes already counted. For example 1 h 30
                // gives 1,800,000 + 3,600,000 = 5,400,000 ms.
                if (hourOfDay > 0) {
                    // Hours to be converted to milliseconds and added to the total
                    millis += (hourOfDay * 60 * 60 * 1000);
                }

                // Stores the duration in minutes; for 5,400,000 ms that is 90.
                int duration = (millis / 1000) / 60;
                settings.setTimerMinutes(duration);

            } else {
                Calendar currentTime = Calendar.getInstance();
                Calendar futureTime  = Calendar.getInstance();
                futureTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                futureTime.set(Calendar.MINUTE, minute);
                // A time of day already passed today moves to tomorrow, so the countdown is never
                // negative and lasts at most about a day, which fits in an int.
                if (futureTime.before(currentTime)) {
                    futureTime.add(Calendar.DATE, 1);
                }
                millis = (int)(futureTime.getTimeInMillis() - currentTime.getTimeInMillis());

                // In this mode the stored value is the target clock time as minutes after
                // midnight. For example 23:15 is stored as 1395.
                int duration = (futureTime.get(Calendar.HOUR_OF_DAY) * 60) + futureTime.get(Calendar.MINUTE);
                settings.setTimerMinutes(duration);
            }

            // The mode is saved so that the next dialog highlights the same option.
            settings.setDurationTimer(byDuration);
            startTimer(millis);

        } else {
            soundController.showOffState(timerButton, null, null);
        }
    }

    /**
     * Shows the countdown label and starts a one-second CountDownTimer. Near the end it starts the
     * fade-out, and when it finishes the app exits.
     */
    private void startTimer(int time) {

        timerView.setVisibility(View.VISIBLE);
        updateTimerText(timerView, time);

        // onTick is called every second with the milliseconds remaining until onFinish
        sleepTimer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long remaining) {
                // Avvia la dissolvenza quando mancano i secondi impostati
                if ((remaining <= settings.getDefFadeOut()) && ! soundsService.isFading()) {
                    // The fade starts on the first tick within the fade-out window. isFading keeps
                    // later ticks from starting it again. For example, with a 10,000 ms fade it
                    // starts once 10,000 ms or less remain.
                    soundsService.startFade(settings.getDefFadeOut());
                }

                updateTimerText(timerView, remaining);
            }

            @Override
            public void onFinish() {
                // Timer scaduto
                releaseResources();
                // Reaching zero shuts the app down, like the stop action.
                MainActivity.this.finish();
            }
        };

        sleepTimer.start();
    }

    private static void updateTimerText(TextView tv, long remaining) {
        // Splits milliseconds into clock fields. For example 5,400,000 ms gives 1 h, 30 min, 0 s
        // and is shown as "01:30:00".
        int hours = (int) ((remaining / (1000*60*60)) % 24);
        int minutes = (int) ((remaining / (1000*60)) % 60);
        int seconds = (int) (remaining / 1000) % 60;
        tv.setText(formatTimeUnit(hours) + ":" + formatTimeUnit(minutes) + ":" + formatTimeUnit(seconds));
    }

    /**
     * Pads a value to two digits with a "00" DecimalFormat pattern, so 5 becomes "05" and 12 stays
     * "12".
     */
    private static String formatTimeUnit(int unit) {
        char[] array = new char[2];
        Arrays.fill(array, '0');
        DecimalFormat formatter = new DecimalFormat(String.valueOf(array));
        return formatter.format(unit);
    }

    /**
     * Starts or stops the current page's ocean sound. It is refused while audio focus is lost or
     * the service is not bound. playing flips only when a start or stop actually happened.
     */
    public void playStopOcean(View view) {
        oceanPlayButton = (ImageView) view;

        if (serviceBound) {
            // While focus is held by another app after a transient loss, both starting and
            // stopping are refused with a toast.
            if (audioFocusLost) {
                if (currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(this, R.string.error_focus, Toast.LENGTH_SHORT);
                currentToast.show();
                return;
            }

            if (playing) {
                // Se sta suonando
                tracker.trackEvent("buttons", "stop");
                // The player is removed by sound id and the ocean volume controls are hidden with
                // it.
                soundsService.removePlayer(currentSoundId);
                oceanPlayButton.setImageResource(R.drawable.ic_material_play);

                // Nasconde i controlli
                oceanVolumeBackground.setVisibility(View.GONE);
                oceanVolumeIcon.setVisibility(View.GONE);
                oceanVolumeSeekBar.setVisibility(View.GONE);
                oceanVolumeText.setVisibility(View.GONE);

                // Rebuilds the options menu so the pause/play item reflects the new player count.
                invalidateOptionsMenu();

                // Focus is given up only when no players of any kind remain.
                if (soundsService.getPlayers().size() == 0) {
                    abandonAudioFocus();
                }
            } else {
                boolean focusGranted = true;
                // Focus is requested only for the first player. If other sounds are already
                // playing, the focus is already held.
                if (soundsService.getPlayers().size() == 0) {
                    focusGranted = requestAudioFocus();
                }
                if (focusGranted) {
                    tracker.trackEvent("buttons", "play");
                    // The new player starts at oceanVolume, the value kept from the last slider
                    // drag.
                    soundsService.addPlayer(currentSoundId, oceanVolume);
                    oceanPlayButton.setImageResource(R.drawable.ic_material_stop);
                    // The slider is reset to a 0–100 range and the saved volume before it becomes
                    // visible.
                    oceanVolumeSeekBar.setMax(100);
                    oceanVolumeSeekBar.setProgress(oceanVolume);
                    oceanVolumeText.setText(String.valueOf(oceanVolume));
                    oceanVolumeBackground.setVisibility(View.VISIBLE);
                    oceanVolumeIcon.setVisibility(View.VISIBLE);
                    oceanVolumeSeekBar.setVisibility(View.VISIBLE);
                    oceanVolumeText.setVisibility(View.VISIBLE);

                    invalidateOptionsMenu();

                    // The power saving notice is shown on play until the user dismisses it.
                    if (settings.isPowerSavingEnabled() && ! settings.isMsgPowerSavingShown()) {
                        powerSavingMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Focus was refused, so no player was added, and the early return leaves
                    // playing unchanged.
                    if (currentToast != null) {
                        currentToast.cancel();
                    }
                    currentToast = Toast.makeText(this, R.string.error_focus, Toast.LENGTH_SHORT);
                    currentToast.show();
                    // Nessuna riproduzione avviata: lo stato resta invariato
                    return;
                }
            }

            playing = !playing;

        } else {
            // The tap came before the service connected, or after it disconnected.
            tracker.trackEvent("errors", "no_service_running");
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = Toast.makeText(this, R.string.error_no_service, Toast.LENGTH_SHORT);
            currentToast.show();
        }
    }

    /**
     * The grid dialog is created in onCreate, so the null check matters only if a tap arrives
     * earlier.
     */
    public void listPreviewSounds(View view) {
        tracker.trackEvent("buttons", "btnListPreviewSounds");
        if (soundGridDialog != null) {
            soundGridDialog.show();
        }
    }

    /**
     * Pauses user playback when audio becomes noisy and swaps the menu icon to play. Any exception
     * is swallowed.
     */
    private class NoisyAudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Quando le cuffie vengono staccate
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    tracker.trackEvent("events", "cuffie_staccate");

                    // Passes true so the pause counts as user-requested and the user must resume
                    // it by hand.
                    if (serviceBound && soundsService.getPlayers().size() > 0 && !soundsService.isPaused()) {
                        soundsService.pausePlayers(true);
                        pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Handles the two control actions: pause/play flips the service's paused state and the menu
     * icon, and stop releases resources and closes the activity.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (PAUSE_PLAY_ACTION.equals(intent.getAction())) {
                    // Pause/play does nothing until the options menu exists, because the icon
                    // update needs pausePlayMenuItem.
                    if (serviceBound && soundsService.getPlayers().size() != 0 && pausePlayMenuItem != null) {
                        // Se è in pausa, riproduci e cambia icona
                        if (soundsService.isPaused()) {
                            soundsService.resumePlayers(true);
                            pausePlayMenuItem.setIcon(R.drawable.ic_menu_pause);
                        } else {
                            // Se è in esecuzione, metti in pausa e cambia icona
                            soundsService.pausePlayers(true);
                            pausePlayMenuItem.setIcon(R.drawable.ic_menu_play);
                        }
                    }
                }

                // Handled separately, so stop works even when the service is not bound.
                if (STOP_ACTION.equals(intent.getAction())) {
                    // Rilascia le risorse ed esci
                    releaseResources();
                    MainActivity.this.finish();
                }

            } catch (Exception e) {
                tracker.trackEvent("errors", "NotificationReceiver => " + e.getMessage());
            }
        }
    }

    /**
     * Builds, once, the preview grid of every scene. A pick jumps the pager to that position and
     * dismisses the dialog.
     */
    private void createSoundGridDialog() {
        String[] titleArray = getResources().getStringArray(R.array.ocean_title_array);
        final Integer[] previewImages = MediaResources.getPreviewImages();

        AlertDialog.Builder builderSoundsGrid = new AlertDialog.Builder(this, dialogTheme);
        builderSoundsGrid.setIcon(R.drawable.ic_material_list_sounds);
        builderSoundsGrid.setTitle(R.string.alert_select_title);

        View dlLayout = getLayoutInflater().inflate(R.layout.list_sounds, null);
        builderSoundsGrid.setView(dlLayout);
        ListView dialogListView = dlLayout.findViewById(R.id.list_sounds);

        // Titles and preview images are matched by index, so both arrays must list scenes in the
        // same order as the pager.
        PreviewAdapter adapterSounds = new PreviewAdapter(this, titleArray, previewImages, settings.isNightMode());
        dialogListView.setAdapter(adapterSounds);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listSelectionCount++;

                // The first pick from either sound dialog requests an interstitial.
                if (listSelectionCount == 1) {
                    showInterstitial("list");
                }

                tracker.trackEvent("list_sounds", String.valueOf(position));

                // The list position is used directly as the pager item, which is the scene's
                // index.
                viewPager.setCurrentItem(position);
                soundGridDialog.dismiss();
            }
        });
        // Created but not shown. listPreviewSounds shows it on demand.
        soundGridDialog = builderSoundsGrid.create();
    }

    /**
     * Same flow as the grid dialog, but as a plain text list of titles with a cancel button.
     */
    private void createSoundListDialog() {
        String[] titleArray = getResources().getStringArray(R.array.ocean_title_array);

        AlertDialog.Builder builderSoundsList = new AlertDialog.Builder(this, dialogTheme);
        builderSoundsList.setTitle(R.string.alert_select_title);
        builderSoundsList.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View dlLayout = getLayoutInflater().inflate(R.layout.list_sounds, null);
        builderSoundsList.setView(dlLayout);
        // list_item is the row layout for each title.
        ArrayAdapter<String> adapterSounds = new ArrayAdapter<>(this, R.layout.list_item, titleArray);
        ListView dialogListView = dlLayout.findViewById(R.id.list_sounds);
        dialogListView.setAdapter(adapterSounds);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listSelectionCount++;

                if (listSelectionCount == 1) {
                    showInterstitial("list");
                }

                tracker.trackEvent("list_sounds", String.valueOf(position));

                viewPager.setCurrentItem(position);
                soundListDialog.dismiss();
            }
        });
        soundListDialog = builderSoundsList.create();
    }

    /**
     * Asks for confirmation before erasing every favorite, then reports whether anything was
     * removed.
     */
    private void showDeleteFavoritesDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialogTheme);
        builder.setTitle(R.string.alert_erase_title);
        builder.setIcon(R.drawable.ic_material_warning);
        builder.setMessage(R.string.alert_erase_message);

        builder.setPositiveButton(R.string.alert_erase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancella i preferiti salvati
                try {
                    // A non-zero result shows the "done" toast; zero means there was nothing to
                    // erase.
                    if (favoritesManager.eraseAll() != 0) {

                        if (currentToast != null) {
                            currentToast.cancel();
                        }
                        currentToast = Toast.makeText(MainActivity.this, R.string.toast_erase_done, Toast.LENGTH_SHORT);
                    } else {
                        if (currentToast != null) {
                            currentToast.cancel();
                        }
                        currentToast = Toast.makeText(MainActivity.this, R.string.toast_erase_no_sounds, Toast.LENGTH_SHORT);
                    }
                    currentToast.show();
                    // The new layout refreshes the favourite toggle of the page shown.
                    viewPager.requestLayout();

                } catch (Exception e) {
                    showMessageDialog(null, getText(R.string.error_erase_favorite_sounds).toString());
                }
            }
        });

        builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Lists only favorite titles. A pick is mapped back to its position in the full title array
     * before the pager moves.
     */
    private void showFavoriteSoundsDialog() {

        final List<String> favoriteTitles = favoritesManager.getFavoriteTitles();

        AlertDialog.Builder builderSoundsList = new AlertDialog.Builder(this, dialogTheme);
        builderSoundsList.setTitle(R.string.alert_select_title);
        builderSoundsList.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View dlLayout = getLayoutInflater().inflate(R.layout.list_sounds, null);
        builderSoundsList.setView(dlLayout);
        ArrayAdapter<String> adapterSounds = new ArrayAdapter<>(this, R.layout.list_item, favoriteTitles);
        ListView dialogListView = dlLayout.findViewById(R.id.list_sounds);
        dialogListView.setAdapter(adapterSounds);

        final TextView dialogMessage = dlLayout.findViewById(R.id.list_message);
        // With no favorites, the list is replaced by a message.
        if (favoriteTitles.size() == 0) {
            dialogMessage.setVisibility(View.VISIBLE);
            dialogMessage.setText(R.string.alert_select_no_title);
            dialogListView.setVisibility(View.GONE);
        }

        // The dialog is shown first so that the click listener can capture it and dismiss it.
        final Dialog dialog = builderSoundsList.show();
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedTitle = (String) parent.getItemAtPosition(position);
                String[] fullTitles = getResources().getStringArray(R.array.ocean_title_array);
                // Favorites are matched by title text, so two scenes with the same title would
                // resolve to the first one.
                int pos = Arrays.asList(fullTitles).indexOf(selectedTitle);
                tracker.trackEvent("list_favorite_sounds", String.valueOf(pos));
                viewPager.setCurrentItem(pos);
                dialog.dismiss();
            }
        });
    }

    /**
     * Preview-grid version of the favorites list. A null premiumManager, which is the case for
     * Amazon users, also opens it. Others get the rewarded video offer.
     */
    public void listPreviewFavoriteSounds(View view) {
        tracker.trackEvent("buttons", "btnListPreviewFavoriteSounds");
        // Mostra se premium o riprodotto annuncio rewarded
        if (premiumManager == null || premiumManager.isPremiumPurchased() || settings.hasFavoritesReward()
                || amazonStore.isAmazonUser()) {

            final List<String> favoriteTitles = favoritesManager.getFavoriteTitles();
            List<Integer> favoriteIndexes = favoritesManager.getFavoriteIndexes();
            final Integer[] previewImages = MediaResources.getPreviewImages();
            List<Integer> favoriteImages = new ArrayList<>();
            // Each favorite index picks its preview image, so favoriteImages lines up with
            // favoriteTitles.
            for (Integer i: favoriteIndexes) {
                favoriteImages.add(previewImages[i]);
            }

            AlertDialog.Builder builderSoundsGrid = new AlertDialog.Builder(this, dialogTheme);
            builderSoundsGrid.setIcon(R.drawable.ic_nav_favorite_sounds);
            builderSoundsGrid.setTitle(R.string.alert_select_favorite_title);

            View dlLayout = getLayoutInflater().inflate(R.layout.list_sounds, null);
            builderSoundsGrid.setView(dlLayout);
            ListView dialogListView = dlLayout.findViewById(R.id.list_sounds);
            PreviewAdapter adapterSounds = new PreviewAdapter(this,
                    favoriteTitles.toArray(new String[favoriteTitles.size()]),
                    favoriteImages.toArray(new Integer[favoriteImages.size()]),
                    settings.isNightMode());
            dialogListView.setAdapter(adapterSounds);

            final TextView dialogMessage = dlLayout.findViewById(R.id.list_message);
            // An empty favorites list shows the message in place of the grid.
            if (favoriteTitles.size() == 0) {
                dialogMessage.setVisibility(View.VISIBLE);
                dialogMessage.setText(R.string.alert_select_no_title);
                dialogListView.setVisibility(View.GONE);
            }

            // Shown before the click listener is attached so that the listener can dismiss this
            // dialog instance.
            final Dialog dialog = builderSoundsGrid.show();
            dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String selectedTitle = (String) parent.getItemAtPosition(position);
                    String[] fullTitles = getResources().getStringArray(R.array.ocean_title_array);
                    int pos = Arrays.asList(fullTitles).indexOf(selectedTitle);
                    tracker.trackEvent("list_favorite_sounds", String.valueOf(pos));
                    viewPager.setCurrentItem(pos);
                    dialog.dismiss();
                }
            });
        } else {
            // Propone l'upgrade o il video premiato
            showPremiumAlert(MainActivity.this,
                    getText(R.string.label_premium).toString(), 2, null);
        }
    }

    /**
     * The switches and spinner write to settings immediately. The starting values are kept so that
     * leaving without Close can restore them, and Close applies side effects such as consent,
     * stopping sounds or recreating the activity.
     */
    private void showSettingsDialog() {
        // Cleared each time the dialog opens, so only Close in this session keeps the edits.
        settingsChanged = false;
        final boolean adPersonalizationPreference = settings.isAdPersonalized();
        final boolean nightModePreference = settings.isNightMode();
        final boolean powerSavingPreference = settings.isPowerSavingEnabled();
        final int fadeOutPreference = settings.getDefFadeOut();

        AlertDialog.Builder builderOptions = new AlertDialog.Builder(this, dialogTheme);
        builderOptions.setTitle(R.string.menu_settings);
        builderOptions.setIcon(R.drawable.ic_material_settings);

        builderOptions.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Analytics
                tracker.trackEvent("anal_settings", "isAdPersonalized=" + settings.isAdPersonalized());
                tracker.trackEvent("anal_settings", "isNightMode=" + settings.isNightMode());
                tracker.trackEvent("anal_settings", "isPowerSavingEnabled=" + settings.isPowerSavingEnabled());
                tracker.trackEvent("anal_settings", "fadeOut=" + settings.getDefFadeOut());

                // Set before dialog.cancel, which fires the dismiss listener, so that listener
                // sees the edits as confirmed.
                settingsChanged = true;
                // The consent SDK is updated only if personalization actually changed and consent
                // was ever requested.
                if ((settings.isAdPersonalized() != adPersonalizationPreference)
                        && consentInfo != null) {
                    consentInfo.setConsentStatus(settings.isAdPersonalized() ?
                            ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                }

                // A power saving change stops the ocean, every music track and the open controls,
                // so playback restarts under the new setting.
                if (settings.isPowerSavingEnabled() != powerSavingPreference) {
                    if (playing) {
                        // Ferma l'oceano
                        playStopOcean(oceanPlayButton);
                    }
                    // Stop sound effects
                    soundController.stopAllTracks();
                    closeButtons(null);
                    // Turn the music button on the "off" state
                    soundController.showOffState(musicButton, null, null);
                }

                // A night mode change recreates the activity, because the theme can only be
                // applied in onCreate.
                boolean recreateActivity = (settings.isNightMode() != nightModePreference);
                dialog.cancel();

                if (recreateActivity) {
                    recreate();
                }
            }
        });

        builderOptions.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        View settingsLayout = getLayoutInflater().inflate(R.layout.alert_settings, null);
        builderOptions.setView(settingsLayout);
        final AlertDialog alertDialog = builderOptions.create();
        alertDialog.show();

        // Cancel, back or an outside tap leave settingsChanged false, so every preference edited
        // in the dialog goes back to its starting value.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!settingsChanged) {
                    settings.setAdPersonalized(adPersonalizationPreference);
                    settings.setNightMode(nightModePreference);
                    settings.setPowerSavingEnabled(powerSavingPreference);
                    settings.setDefFadeOut(fadeOutPreference);
                }
            }
        });

        // Impostazioni pubblicità
        Switch adPersonalizationSwitch = settingsLayout.findViewById(R.id.switch_ad_personalization);
        // The ad personalization switch appears only for European users who are neither Amazon
        // users nor premium purchasers.
        if (settings.isEuropeanUser() && !amazonStore.isAmazonUser()
                && (premiumManager == null || !premiumManager.isPremiumPurchased())) {
            adPersonalizationSwitch.setChecked(settings.isAdPersonalized());
            adPersonalizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setAdPersonalized(isChecked);
                }
            });
        } else {
            adPersonalizationSwitch.setVisibility(View.GONE);
        }

        // Night mode
        Switch nightModeSwitch = settingsLayout.findViewById(R.id.switch_night_mode);
        nightModeSwitch.setChecked(settings.isNightMode());
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNightMode(isChecked);
            }
        });

        // Risparmio energetico
        Switch powerSavingSwitch = settingsLayout.findViewById(R.id.switch_power_saving);
        powerSavingSwitch.setChecked(settings.isPowerSavingEnabled());
        powerSavingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPowerSavingEnabled(isChecked);
                // Turning power saving on again clears the "notice seen" flag, so the notice
                // returns the next time the ocean starts.
                if (isChecked) {
                    settings.setMsgPowerSavingShown(false);
                }
            }
        });

        // Fade out
        String[] options = getResources().getStringArray(R.array.settings_fade_out_values);
        ArrayAdapter<String> fadeOutAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);
        fadeOutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = settingsLayout.findViewById(R.id.spinner_fade_out);
        spinner.setAdapter(fadeOutAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String option = parent.getItemAtPosition(position).toString();
                // Options look like "10s": the trailing unit is dropped and the number becomes
                // milliseconds, so "10s" gives 10,000.
                int seconds = Integer.parseInt(option.substring(0, option.length()-1));
                int newValue = seconds * 1000;
                // Writes only on a real change, since the initial setSelection below can also fire
                // this listener.
                if (newValue != settings.getDefFadeOut()) {
                    settings.setDefFadeOut(newValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the option matching the stored fade. For example 10,000 ms becomes "10s"; an
        // unmatched value gives -1 from getPosition.
        spinner.setSelection(fadeOutAdapter.getPosition(settings.getDefFadeOut() / 1000 + "s"));
    }

    /**
     * Shared by the Close button and the dismiss listener of the settings dialog.
     */
    boolean settingsChanged = false;

    /**
     * Shows a dialog of related apps. Each button opens that app's store page through
     * openStoreApp.
     */
    private void showRelaxingAppsDialog() {
        AlertDialog.Builder builderOptions = new AlertDialog.Builder(MainActivity.this, dialogTheme);
        builderOptions.setTitle(R.string.relaxing_apps_title);
        builderOptions.setIcon(R.drawable.ic_material_download);

        builderOptions.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final View relaxingAppsView = getLayoutInflater().inflate(R.layout.relaxing_apps, null);
        builderOptions.setView(relaxingAppsView);
        AlertDialog alertDialog = builderOptions.create();
        alertDialog.show();

        TextView btnRainyDay = relaxingAppsView.findViewById(R.id.btnRainyDay);
        TextView btnAmbience = relaxingAppsView.findViewById(R.id.btnAmbience);
        TextView btnWaterGong = relaxingAppsView.findViewById(R.id.btnWaterGong);
        TextView btnRelaxRain = relaxingAppsView.findViewById(R.id.btnRelaxRain);
        TextView btnRelaxNight = relaxingAppsView.findViewById(R.id.btnRelaxNight);
        TextView btnRelaxForest = relaxingAppsView.findViewById(R.id.btnRelaxForest);
        TextView btnRelaxCountry = relaxingAppsView.findViewById(R.id.btnRelaxCountry);
        TextView btnRelaxMountain = relaxingAppsView.findViewById(R.id.btnRelaxMountain);
        TextView btnWhiteNoise = relaxingAppsView.findViewById(R.id.btnWhiteNoise);

        // Each listener passes a fixed package name to openStoreApp.
        btnRainyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.rainyday");
            }
        });

        btnAmbience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.ambience");
            }
        });

        btnWaterGong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxwater");
            }
        });

        btnRelaxRain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxrain");
            }
        });

        btnRelaxNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxnight");
            }
        });

        btnRelaxForest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxforest");
            }
        });

        btnRelaxCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxcountryside");
            }
        });

        btnRelaxMountain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxmountain");
            }
        });

        btnWhiteNoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreApp("it.mm.android.relaxnoise");
            }
        });
    }

    /**
     * Tracks the download click and opens the package's page in the Amazon or Google Play store.
     * If no app can handle the intent, a toast is shown.
     */
    private void openStoreApp(String packageName) {
        tracker.trackEvent("download", packageName);
        try {
            Intent intentToStore;
            if (amazonStore.isAmazonUser()) {
                intentToStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
                intentToStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentToStore = new Intent(Intent.ACTION_VIEW);
                intentToStore.setData(Uri.parse("market://details?id=" + packageName));
            }
            startActivity(intentToStore);
        } catch (ActivityNotFoundException anfe) {
            // Nessuna app per il download trovata
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_app_store_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a simple dialog with a close button. The title and message are each optional.
     */
    public void showMessageDialog(String title, String message) {
        // Ad and billing callbacks can arrive during exit, so nothing is shown once the activity
        // is finishing.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builderInfo = new AlertDialog.Builder(this, dialogTheme);
        if (title != null) {
            builderInfo.setTitle(title);
        }
        if (message != null) {
            builderInfo.setMessage(message);
        }
        builderInfo.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builderInfo.show();
    }

    /**
     * Computes an adaptive anchored banner sized to the screen width in dp.
     */
    private AdSize getBannerAdSize() {
        // Determina la larghezza del dispositivo
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Pixels are converted to dp by dividing by density. For example 1080 px at density 2.75
        // gives 392 dp after truncation.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Destroys the banner and hides its container, for example once ads no longer apply. It does
     * nothing when there is no banner.
     */
    public void destroyBannerAd() {
        if (bannerAd != null) {
            adContainer = findViewById(R.id.adContainerView);
            bannerAd.destroy();
            bannerAd = null;
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the consent SDK for the user's status and then loads the banner and interstitial with
     * or without personalization. An unknown EEA status leaves ads unloaded until the consent
     * dialog gets an answer.
     */
    public void requestConsent() {

        // Consent SDK - Google
        consentInfo = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-PUBLISHER_ID_PLACEHOLDER"};

        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The EEA flag decides whether the personalization switch appears in settings.
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    settings.setEuropeanUser(true);
                    switch (consentStatus) {
                        case PERSONALIZED:
                            tracker.trackEvent("gdpr", "europe_yes_consent_yes");
                            loadBannerAd(true);
                            loadInterstitialAd(true);
                            settings.setAdPersonalized(true);
                            break;
                        case NON_PERSONALIZED:
                            tracker.trackEvent("gdpr", "europe_yes_consent_no");
                            loadBannerAd(false);
                            loadInterstitialAd(false);
                            settings.setAdPersonalized(false);
                            break;
                        // Unknown consent shows the dialog. That dialog's buttons load the ads.
                        case UNKNOWN:
                            tracker.trackEvent("gdpr", "europe_yes_consent_unknown");
                            showConsentDialog();
                            break;
                        default:
                            // Error
                            break;
                    }
                } else {
                    // Outside the EEA, personalized ads load directly and the user is marked
                    // non-European.
                    tracker.trackEvent("gdpr", "europe_no");
                    loadBannerAd(true);
                    loadInterstitialAd(true);
                    settings.setAdPersonalized(true);
                    settings.setEuropeanUser(false);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed lookup is handled like a non-EEA user.
                tracker.trackEvent("gdpr", "error: " + errorDescription);
                loadBannerAd(true);
                loadInterstitialAd(true);
                settings.setAdPersonalized(true);
                settings.setEuropeanUser(false);
            }
        });
    }

    /**
     * Shows the interstitial for the given trigger type if one is loaded. Premium and Amazon users
     * never see it, and "buttons_close" shows at most once.
     */
    public void showInterstitial(String type) {
        // premiumManager is null for Amazon users, so the Amazon check is what excludes them here.
        if ((premiumManager != null && premiumManager.isPremiumPurchased()) || amazonStore.isAmazonUser()) {
            // Mostra solo se non premium
            return;

        } else if ("buttons_close".equals(type) && interstitialShownOnClose) {
            // Not showing interstitial again in case of an already shown ad for the "buttons_close" type
            return;
        }

        // With no loaded ad, the trigger is silently dropped and nothing is tracked.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            tracker.trackEvent("interstitial", "type_" + type);
            interstitialAd.show();

            // The once-only flag is set only when an ad was actually shown.
            if ("buttons_close".equals(type)) {
                interstitialShownOnClose = true;
            }
        }
    }

    /**
     * Modal consent prompt. Yes or No saves the choice in the SDK and in settings and loads ads to
     * match.
     */
    private void showConsentDialog() {

        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builderConsent = new AlertDialog.Builder(this, dialogTheme);
        builderConsent.setTitle(R.string.label_gdpr_title);
        View consentLayout = getLayoutInflater().inflate(R.layout.consent, null);
        builderConsent.setView(consentLayout);
        // Not cancelable, so the dialog closes only through Yes or No, and one of them always
        // loads the ads.
        builderConsent.setCancelable(false);

        final AlertDialog dialog = builderConsent.create();

        TextView labelPrivacyPolicy = consentLayout.findViewById(R.id.label_privacy_policy);
        labelPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("gdpr_dialog", "privacy");
                try {
                    Intent privacyPolicy = new Intent(Intent.ACTION_VIEW);
                    privacyPolicy.setData(Uri.parse("http://relaxapps.example/privacy/privacy_policy_relax_ocean.html"));
                    startActivity(privacyPolicy);
                } catch (Exception e) {
                    tracker.trackEvent("gdpr_dialog", "error: " + e.getMessage());
                    if (currentToast != null) {
                        currentToast.cancel();
                    }
                    currentToast = Toast.makeText(MainActivity.this, R.string.error_label_privacy_policy, Toast.LENGTH_SHORT);
                    currentToast.show();
                }
            }
        });

        Button btnYes = consentLayout.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("gdpr_dialog", "yes");
                // Yes records personalized consent and loads personalized ads.
                consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED);
                settings.setAdPersonalized(true);
                loadBannerAd(true);
                loadInterstitialAd(true);
                dialog.dismiss();
            }
        });

        TextView btnNo = consentLayout.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.trackEvent("gdpr_dialog", "no");
                consentInfo.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                settings.setAdPersonalized(false);
                loadBannerAd(false);
                loadInterstitialAd(false);
                dialog.dismiss();
                // After No, a follow-up message explains the choice.
                showMessageDialog(null, getText(R.string.btn_consent_no_msg).toString());
            }
        });

        dialog.show();
    }

    /**
     * Builds a new AdView with the adaptive size and loads it. It is added to the container, which
     * is then shown. Each call adds another AdView.
     */
    private void loadBannerAd(boolean personalizableAd) {
        AdRequest.Builder builder;
        if (personalizableAd) {
            builder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = builder.build();

        // Gets a reference to the container View.
        adContainer = findViewById(R.id.adContainerView);
        // Sets the ad unit ID.
        bannerAd = new AdView(this);
        // The banner unit id comes from resources, unlike the interstitial and rewarded ids, which
        // are written in the code.
        bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // Determines the width of the ad based on the screen width and the orientation.
        AdSize adSize = getBannerAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
        adContainer.addView(bannerAd);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Used to show or hide the premium drawer entry, depending on purchase state.
     */
    public void showPremiumMenuItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_premium).setVisible(true);
    }

    public void hidePremiumMenuItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_premium).setVisible(false);
    }

    /**
     * Static so that other Activities can offer premium. Types 1 and 2 offer a rewarded video and
     * record what to grant. Other types show only the message with a close button.
     */
    public static void showPremiumAlert(final Activity activity, String message, final int type, final String key) {
        final int dialogTheme;
        // Works out the dialog theme again from settings, because a static method cannot read the
        // instance dialogTheme.
        if (MainActivity.settings.isNightMode()) {
            dialogTheme = R.style.CustomAlertDialogNightMode;
        } else {
            dialogTheme = R.style.CustomAlertDialog;
        }
        AlertDialog.Builder builderPremium = new AlertDialog.Builder(activity, dialogTheme);

        // Writes the static reward fields now, so onRewarded can grant the right reward once the
        // video ends.
        if (type == 2 || type == 1) {
            // Propone il video premiato
            rewardType = type;
            rewardSoundKey = key;
            builderPremium.setMessage(message + activity.getText(R.string.label_reward));
            builderPremium.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    tracker.trackEvent("rewarded_video_proposal", "cancel");
                    dialog.cancel();
                }
            });
            builderPremium.setPositiveButton(R.string.label_watch_video, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Timestamp used in onRewardedVideoAdLoaded to bucket the loading time.
                    rewardRequestTime = System.currentTimeMillis();
                    tracker.trackEvent("rewarded_video_proposal", "watch");

                    AlertDialog.Builder builderReward = new AlertDialog.Builder(activity, dialogTheme);
                    builderReward.setTitle(R.string.label_reward_loading);

                    // Make a progress bar
                    ProgressBar progressBar = new ProgressBar(activity);
                    progressBar.setPadding(50,50,50,50);
                    builderReward.setView(progressBar);

                    // The loading dialog is static so the rewarded video callbacks can dismiss it
                    // when loading ends, whichever activity opened it.
                    loadingDialog = builderReward.create();
                    // The user can cancel the spinner. The load keeps running and may still show
                    // the video when it finishes.
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();

                    // Personalization follows the stored preference.
                    loadRewardedVideoAd(MainActivity.settings.isAdPersonalized());
                }
            });

        } else {
            // Mostra solo il messaggio
            builderPremium.setMessage(message);
            // Other types just inform, with no reward path.
            builderPremium.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        builderPremium.show();
    }

    /**
     * Looks up the platform's status bar height dimension. Returns 0 if the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns false for a missing service, no active network or an exception; otherwise it reports
     * whether the active network is connected.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            if (activeNetworkInfo == null) {
                return false;
            } else {
                return activeNetworkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void openRatingPage() {
        try {
            Intent intentToStore;
            if (amazonStore.isAmazonUser()) {
                intentToStore = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
                intentToStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentToStore = new Intent(Intent.ACTION_VIEW);
                intentToStore.setData(Uri.parse("market://details?id=" + getPackageName()));
            }
            startActivity(intentToStore);
        } catch (ActivityNotFoundException anfe) {
            // Nessuna app per il download trovata
            if (currentToast != null) {
                currentToast.cancel();
            }
            currentToast = Toast.makeText(MainActivity.this, R.string.error_app_store_not_found, Toast.LENGTH_SHORT);
            currentToast.show();
        }
    }

    /**
     * Lets other classes check whether a transient focus loss is in effect.
     */
    public boolean isAudioFocusLost() {
        return audioFocusLost;
    }

    /**
     * Needs audioManager, which is set in onCreate.
     */
    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Asks for lasting music-stream focus and returns true only when it is granted. playStopOcean
     * calls this before adding the first player.
     */
    public boolean requestAudioFocus() {
        return audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Saves the current music volume and then sets the stream to level 4. restoreDeviceVolume
     * undoes this with the saved value.
     */
    final void reduceDeviceVolume(Context context) {
        // Salva il volume attuale prima di abbassarlo
        savedDeviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
    }

    /**
     * Puts back the volume saved by the last reduceDeviceVolume. If that never ran,
     * savedDeviceVolume is still 0.
     */
    final void restoreDeviceVolume(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, savedDeviceVolume, 0);
    }

    /**
     * Ottiene il livello del volume degli annunci calcolato sul valore 50
     */
    private float getOceanVolumeFraction() {
        // The result goes to MobileAds.setAppVolume in initializeAds, whatever the ocean slider is
        // set to.
        return VolumeCurve.logVolume(50);
    }

    /**
     * Public entry point for starting the premium SKU query.
     */
    public void queryBilling() {
        queryPremiumSku();
    }

    /**
     * Requests details for the premium in-app SKU and keeps them for the premium dialog. On an
     * error code it stores a message for the dialog to show.
     */
    private void queryPremiumSku() {

        // Skipped while finishing, because the result would arrive for a screen that is going
        // away.
        if (isFinishing()) {
            return;
        }

        List<String> premiumSKUs = Arrays.asList("it.mm.android.relaxbeach.premium");

        billingHelper.querySkuDetailsAsync(BillingClient.SkuType.INAPP, premiumSKUs, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Any code other than OK is tracked and becomes the message shown in the premium
                // dialog.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    tracker.trackEvent("billing", "query_sku_error: " + responseCode);
                    updateBillingError(responseCode);
                } else {
                    // Only the entry whose SKU matches the premium id is kept. An empty or null
                    // list leaves premiumSkuDetails as it was.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if ("it.mm.android.relaxbeach.premium".equals(skuDetails.getSku())) {
                                premiumSkuDetails = skuDetails;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns a billing response code into the message that the premium dialog shows.
     */
    public void updateBillingError(int responseCode) {
        switch (responseCode) {
            // Timeout, service-unavailable and error codes are shown as a connection problem.
            case BillingClient.BillingResponse.SERVICE_TIMEOUT:
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponse.ERROR:
                billingError = getText(R.string.label_error_conn_title) + ": " + getText(R.string.label_error_conn_msg);
                break;

            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                billingError = getString(R.string.label_error_billing_setup);
                break;

            // Other codes clear the message, so the dialog stops showing an error that no longer
            // applies.
            default:
                billingError = "";
        }
    }

}
