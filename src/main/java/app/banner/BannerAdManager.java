/*
 * Runs one banner slot that switches between an AdMob AdView and an AdFit BannerAdView in a shared
 * container, choosing the network from the adSequence string, where 'm' means AdMob, 'd' means
 * BannerAdView and 'p' means neither. Callers set the static settings, activity and container,
 * call init() to add both views hidden, then call showAdForLocation for each screen. Each load
 * request posts a timeout message to admobTimeoutHandler, and if nothing has loaded when it fires,
 * tryNextAd moves to the character after currentAd. A load listener cancels that timeout, flags
 * its network in adEntries, stamps lastAdTime and shows its view while stopping the other one.
 */
package app.banner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.android.gms.ads.initialization.InitializationStatus;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.MobileAds;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BannerAdManager {
    private static final String LOG_TAG = "b";
    private static boolean adsBlocked = false;
    /**
     * Wait in milliseconds before an unanswered load falls through to the next network; with 3000,
     * a silent network is abandoned after three seconds.
     */
    public static int adTimeoutMillis = 3000;
    public static String adamClientId = "";
    public static String admobUnitId = "";
    public static String birthDate;
    public static boolean debugLog = false;
    public static String locale;
    /**
     * Matched with contains against the location passed to showAdForLocation, so adLocation
     * "main,list" enables the location "list".
     */
    public static String adLocation;
    public static String adSequence; // 광고 우선순위
    public Activity activity;
    private AdRequest adRequest;
    public View container = null;
    private BannerAdView adamView = null;
    private AdView admobView = null;
    /**
     * Time of the most recent successful load, used for the 60-second reuse window in
     * showAdForLocation.
     */
    private long lastAdTime = 0L;
    private boolean adamLoaded = false;
    private boolean admobLoaded = false;
    /**
     * Holds "m" or "d" for the network last asked to load, so the timeout can find its successor
     * in adSequence.
     */
    private String currentAd = "";
    /**
     * Starts empty and is filled lazily by buildAdEntries on the first showAdForLocation call.
     */
    private ArrayList<AdEntry> adEntries = new ArrayList<>();
    /**
     * Both startAdmob and startAdam post message 100 here, so a single timeout covers whichever
     * network is currently loading.
     */
    private final Handler admobTimeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                admobTimeoutHandler.removeMessages(100);
                // The fallback is skipped once either network has loaded or ads are blocked.
                if (!adamLoaded && !adsBlocked && !admobLoaded) {
                    if (debugLog) {
                        Log.w(LOG_TAG, "m_sAdCurrent=" + currentAd);
                    }
                    tryNextAd(currentAd, false);
                }
            }

            return true;
        }
    });
    /**
     * Hides the BannerAdView 100 ms after startAdam made it visible for a request, unless a load
     * arrived in between.
     */
    private final Handler adamHideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                adamHideHandler.removeMessages(100);
                if (!adamLoaded && adamView != null) {
                    adamView.setVisibility(View.GONE);
                }
            }

            return true;
        }
    });
    private final com.google.android.gms.ads.AdListener admobListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            admobTimeoutHandler.removeMessages(100);
            Log.e("AdMob", "onReceiveAd");
            admobLoaded = true;
            // Type 0 marks the AdMob entries as loaded, so showLastAd can redisplay this ad later.
            markAdLoaded(0, true);
            lastAdTime = System.currentTimeMillis();
            showAdmob();
        }

    };
    private final AdListener adamListener = new AdListener() {
        @Override
        public void onAdClicked() {
            Log.d("Adam", "onAdClicked");
        }

        @Override
        public void onAdFailed(int i) {
            Log.e("Adam", "failed..." + i);
            // A failure moves straight to the network after 'd' instead of waiting for the
            // timeout, and passes showonly true so the other view is stopped as well.
            if (!admobLoaded && !adsBlocked) {
                tryNextAd("d", true);
            }

        }

        @Override
        public void onAdLoaded() {
            admobTimeoutHandler.removeMessages(100);
            Log.e("Adam", "didDownloadAd_AdListener()");
            adamLoaded = true;
            // Type 1 marks the BannerAdView entries as loaded.
            markAdLoaded(1, true);
            lastAdTime = System.currentTimeMillis();
            showAdam();

        }
    };

    /**
     * Builds one entry per usable character of adSequence: 'd' counts only with a non-empty
     * adamClientId, 'm' only with a non-empty admobUnitId, and every other character is skipped.
     * For example, "dmp" with both ids gives types [1, 0], and with an empty admobUnitId it gives
     * [1]. An empty adSequence leaves the list untouched.
     */
    private void buildAdEntries() {
        if (debugLog) {
            Log.w(LOG_TAG, "Add AD..");
        }

        if (!adSequence.equals("")) {
            adEntries.clear();

            for (int i = 0; i < adSequence.length(); ++i) {
                BannerAdManager.AdEntry ae = new BannerAdManager.AdEntry();
                if (debugLog) {
                    Log.w(LOG_TAG, i + "st Add AD.." + adSequence.charAt(i));
                }

                ae.hasAd = false;
                if (adSequence.charAt(i) == 'd' && !adamClientId.equals("")) {
                    ae.adType = 1;
                    if (debugLog) {
                        Log.w(LOG_TAG, "Adam added..");
                    }
                } else {
                    if (adSequence.charAt(i) != 'm' || admobUnitId.equals("")) {
                        continue;
                    }

                    ae.adType = 0;
                    if (debugLog) {
                        Log.w(LOG_TAG, "Admob added..");
                    }
                }

                adEntries.add(ae);
            }

        }
    }

    private static void onMobAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Sets hasAd on every entry of the given type, so a sequence such as "mdm" updates both AdMob
     * entries.
     */
    private void markAdLoaded(int adtype, boolean hasAd) {
        if (debugLog) {
            Log.w(LOG_TAG, adtype + " must HasAD set..");
        }
        for (int i = 0; i < adEntries.size(); i++) {
            if (debugLog) {
                Log.w(LOG_TAG, "check.." + adEntries.get(i).adType);
            }
            if (adEntries.get(i).adType == adtype) {
                adEntries.get(i).hasAd = hasAd;

                if (debugLog) {
                    Log.w(LOG_TAG, adtype + " HasAD set..");
                }
            }
        }
    }

    /**
     * Removing the listener means a load still in flight no longer reaches onAdLoaded; startAdmob
     * attaches the listener again before the next request.
     */
    public void stopAdmob() {
        if (debugLog) {
            Log.w(LOG_TAG, "stop AdMob");
        }
        if (this.admobView != null) {
            this.admobView.setAdListener(null);
            this.admobView.pause();
            this.admobView.setVisibility(View.GONE);
        }

    }

    /**
     * Removing message 100 first keeps a pending timeout from starting another network after
     * everything has been stopped.
     */
    public void stopAll() {
        if (debugLog) {
            Log.w(LOG_TAG, "stop ALL");
        }

        admobTimeoutHandler.removeMessages(100);
        this.stopAdam();
        this.stopAdmob();
    }

    /**
     * admobView has no null check here, so initAdmob must already have run.
     */
    public void showAdmob() {
        if (debugLog) {
            Log.w(LOG_TAG, "view Admob");
        }

        hideAdam();
        stopAdam();
        admobView.setVisibility(View.VISIBLE);
        admobView.resume();
    }

    public void showAdam() {
        if (debugLog) {
            Log.w(LOG_TAG, "view Adam");
        }

        hideAdmob();
        stopAdmob();
        if (adamView != null) {
            adamView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Walks the entries in order and shows each loaded one, and every show hides the other view,
     * so the last loaded entry wins. For example, "md" with both loaded calls showAdmob and then
     * showAdam, which leaves the BannerAdView visible.
     */
    public void showLastAd() {
        if (debugLog) {
            Log.w(LOG_TAG, "view Last AD.. " + adEntries.size());
        }
        for (int i = 0; i < adEntries.size(); i++) {
            BannerAdManager.AdEntry ae = adEntries.get(i);
            if (ae.hasAd) {
                if (ae.adType == 0) {
                    if (debugLog) {
                        Log.w(LOG_TAG, "Admob displayed ");
                    }
                    showAdmob();
                } else if (ae.adType == 1) {
                    if (debugLog) {
                        Log.w(LOG_TAG, "Adam displayed ");
                    }
                    showAdam();
                }
            }
        }

    }

    public void hideAdam() {
        if (debugLog) {
            Log.w(LOG_TAG, "hide Adam");
        }

        if (adamView != null) {
            adamView.setVisibility(View.GONE);
        }

    }

    public void hideAdmob() {
        if (debugLog) {
            Log.w(LOG_TAG, "hide Admob");
        }

        if (admobView != null) {
            admobView.setVisibility(View.GONE);
            admobView.pause();
        }

    }

    /**
     * Both views are added to container, which must therefore already be set and must be a
     * ViewGroup.
     */
    public void init() {
        // 광고들 초기화
        if (debugLog) {
            Log.w(LOG_TAG, "Init... " + activity.getLocalClassName());
        }

        this.initAdam();
        this.initAdmob();
    }

    public void initAdmob() {
        if (debugLog) {
            Log.w(LOG_TAG, "init AdMob");
        }

        MobileAds.initialize(activity, (initializationStatus) -> {
            onMobAdsInitialized(initializationStatus);
        });

        // Requests from the listed device ids receive test ads instead of live ones.
        final List<String> testDeviceIds = Arrays.asList("93F2ACEF2D1DD785D4C74EBFD469B7CA", "2F8BBB67691DC76F73236BD6013E51FC");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        boolean bNext = false;
        // Needs at least eight characters, read as four year digits, two month digits and two day
        // digits; a non-digit in them makes parseInt throw NumberFormatException.
        if (birthDate != null && birthDate.length() >= 8) {
            bNext = true;
        }

        if (bNext) {
            Calendar dob = Calendar.getInstance();
            dob.set(Integer.parseInt(BannerAdManager.birthDate.substring(0, 4)), Integer.parseInt(BannerAdManager.birthDate.substring(4, 6)), Integer.parseInt(BannerAdManager.birthDate.substring(6, 8)));
        }

        // This single request object is reused by every later startAdmob call.
        adRequest = new AdRequest.Builder().build();

        admobView = new AdView(activity);
        admobView.setAdUnitId(BannerAdManager.admobUnitId);
        admobView.setAdSize(AdSize.BANNER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        admobView.setLayoutParams(layoutParams);
        ((ViewGroup) container).addView(admobView);
        admobView.setAdListener(admobListener);
        // The view stays hidden until showAdmob runs after a successful load.
        admobView.setVisibility(View.GONE);

    }

    public void initAdam() {
        if (debugLog) {
            Log.w(LOG_TAG, "init Adam");
        }

        adamView = new BannerAdView(activity);
        RelativeLayout.LayoutParams bannerAdViewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adamView.setLayoutParams(bannerAdViewParam);
        ((ViewGroup) container).addView(adamView);
        adamView.setClientId(adamClientId);
        adamView.setAdListener(adamListener);
        // The view stays hidden until startAdam or showAdam makes it visible.
        adamView.setVisibility(View.GONE);
    }

    public void showAdForLocation(String location) {
        if (debugLog) {
            Log.w(LOG_TAG, "ADLOC=" + adLocation);
        }

        if (adEntries.isEmpty()) {
            buildAdEntries();
        }

        //adLocation 에 관련 위치가 있는지 검사
        if (adLocation.contains(location)) {
            // Recent ads are reused instead of reloaded. With lastAdTime at 10:00:00, a call at
            // 10:00:45 goes to showLastAd, while a call at 10:01:05 requests a new ad.
            if ((adamLoaded || adsBlocked || admobLoaded) && lastAdTime > System.currentTimeMillis() - 60000L) {
                showLastAd();
            } else if (!locale.equals("ko_KR") && adSequence.contains("m") && !admobUnitId.equals("")) {
                this.stopAdam();
                this.startAdmob();
            } else {
                // An empty lastd makes tryNextAd start from the first character of adSequence.
                tryNextAd("", true);
            }
        } else {
            // A pending fallback would start the next network here, where ads are stopped.
            admobTimeoutHandler.removeMessages(100);
            this.stopAdmob();
            this.stopAdam();
        }
    }

    /**
     * With an empty lastd it starts the first network in adSequence; otherwise it starts the one
     * after lastd. A showonly value of true also stops the network that is not being started.
     */
    public void tryNextAd(String lastd, boolean showonly) {
        if (debugLog) {
            Log.w(LOG_TAG, "AD2=" + adSequence);
        }

        if (adSequence.length() > 0) {
            if (lastd.equals("")) {
                if (adSequence.charAt(0) == 'd') {
                    startAdam();
                    if (!showonly) {
                        return;
                    }
                    stopAdmob();
                    return;
                }

                if (adSequence.charAt(0) == 'p') {
                    if (!showonly) {
                        return;
                    }
                    stopAdam();
                    stopAdmob();
                    return;
                }

                if (adSequence.charAt(0) != 'm') {
                    return;
                }
                startAdmob();
                if (!showonly) {
                    return;
                }
                stopAdam();
                return;
            }

            // indexOf finds the first occurrence, so in "mdm" a fallback from "m" always leads to
            // 'd'.
            int pos = adSequence.indexOf(lastd);
            int count = adSequence.length();
            int next = pos + 1;
            // When lastd is the last character there is no successor, and nothing is started.
            if (count > next) {
                // Outside ko_KR the fallback always goes to AdMob, whatever the next character is.
                if (!locale.equals("ko_KR")) {
                    startAdmob();
                    stopAdam();
                } else {
                    if (debugLog) {
                        Log.w(LOG_TAG, lastd + "=" + pos + ", next=" + adSequence.charAt(next));
                    }

                    // In ko_KR with "dm", a timeout after "d" gives pos 0 and next 1, which is
                    // 'm', so startAdmob runs.
                    if (adSequence.charAt(next) != 'p') {
                        if (adSequence.charAt(next) == 'd') {
                            startAdam();
                            if (!showonly) {
                                return;
                            }
                            stopAdmob();
                            return;
                        }

                        if (adSequence.charAt(next) != 'm') {
                            return;
                        }
                        startAdmob();
                        if (!showonly) {
                            return;
                        }
                        stopAdam();
                        return;
                    }

                    if (!showonly) {
                        return;
                    }
                    stopAdam();
                    stopAdmob();
                }
            }

            return;
        }

    }

    public void startAdmob() {
        if (debugLog) {
            Log.w(LOG_TAG, "start AdMob");
        }
        if (admobView != null) {
            // An ad that has already loaded is shown again at once, with no new request and no
            // timeout.
            if (admobLoaded) {
                showAdmob();
                admobLoaded = true;

            } else {
                admobView.setAdListener(admobListener);
                admobView.loadAd(adRequest);
                admobView.setVisibility(View.GONE);
                currentAd = "m";
                // Arms the fallback. onAdLoaded removes this message if AdMob answers within
                // adTimeoutMillis.
                admobTimeoutHandler.sendEmptyMessageDelayed(100, (long) adTimeoutMillis);
            }

        }

    }

    public void startAdam() {
        if (debugLog) {
            Log.w(LOG_TAG, "start Adam");
        }
        if (adamView == null) {
            initAdam();
        }
        if (adamView != null) {
            // An ad that has already loaded is shown again and its entries are flagged, with no
            // new request.
            if (adamLoaded) {
                showAdam();
                adamLoaded = true;
                markAdLoaded(1, true);
            } else {
                // The view is shown during the request, and adamHideHandler hides it again 100 ms
                // later unless it has loaded.
                adamView.setVisibility(View.VISIBLE);
                adamView.setAdListener(adamListener);
                adamView.loadAd();
                if (!adamLoaded) {
                    adamHideHandler.sendEmptyMessageDelayed(100, 100L);
                    currentAd = "d";
                    admobTimeoutHandler.sendEmptyMessageDelayed(100, (long) adTimeoutMillis);
                }

            }
        }
    }

    /**
     * Unlike stopAdmob, nothing is paused here; removing the listener keeps a late load from
     * calling showAdam.
     */
    public void stopAdam() {
        if (debugLog) {
            Log.w(LOG_TAG, "stop Adam");
        }
        if (adamView != null) {
            adamView.setAdListener(null);
            adamView.setVisibility(View.GONE);
        }

    }

    /**
     * adType is 0 for AdMob and 1 for BannerAdView, and hasAd starts false until markAdLoaded sets
     * it.
     */
    private static class AdEntry {
        int adType;
        boolean hasAd;

        private AdEntry() {
        }
    }

}
