/*
 * Wraps one app-wide BillingProcessor in static state so that every screen shares the same billing
 * connection, purchases and premium check. initialize creates the processor once, and its handler
 * sets billingReady when the library reports it is ready. The purchase methods refuse to start
 * until both the processor and that flag exist. Coupon codes typed by users are mapped to product
 * SKUs by skuForCode before any lookup or purchase. isPremium combines the monthly subscription
 * with the one-time products and drives whether ads are shown.
 */
package pl.nortenex.polishairpollution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.Locale;

import pl.nortenex.polishairpollution.util.AppSettings;

public class BillingHelper {

    /**
     * Shared by all callers. initialize creates it only when it is null; releaseBilling sets it
     * back to null so that a later initialize can build a new one.
     */
    private static BillingProcessor billingProcessor;
    /**
     * Set, to true only, by onBillingInitialized. The three product purchase methods and
     * purchaseSku return false until then.
     */
    private static boolean billingReady;

    public static int getAdVisibility(Context context) {
        // Premium users get 0, so no space is reserved; everyone else gets the smart banner height
        // in pixels for this context's screen.
        int adAppearance = isPremium() ? 0 : com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(context);
        return adAppearance;
    }

    private static String skuForCode(String couponCode) {
        // Lowercasing with Locale.US makes the match case-insensitive regardless of device locale.
        // The code must be non-null, because toLowerCase is called on it directly.
        couponCode = couponCode.toLowerCase(Locale.US);
        if (couponCode.equals("mir".concat("ko"))) {
            return "one_time_wykop";
        } else if (couponCode.equals("swie".concat("ta"))) {
            return "one_time_christmas";
        } else if (couponCode.equals("smo".concat("g-promo"))) {
            return "one_time_promo";
        } else if (couponCode.equals("111s".concat("mog"))) {
            return "one_time_promo2";
        }
        // Any unrecognised code, including an empty one, yields null, which purchaseSku and
        // getSkuDetails turn into false or null.
        return null;
    }

    // util methods
    public static void releaseBilling() {
        // The null check lets this be called repeatedly without error.
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
    }
    /**
     * Widget bar counts 2, 3, 4, 6 and 7 are pro only; 1 and 5 stay free. These are the bars
     * spinner positions 1, 2, 3, 5 and 6 that the widget settings lock without pro, plus one.
     */
    public static boolean isProBarsNumber(int barsNumber) {
        return barsNumber == 2 || barsNumber == 3 || barsNumber == 4 || barsNumber == 6 || barsNumber == 7;
    }
    public static boolean isUsableResult(int iabResult) {
        // Every result other than 1 or 5 counts as usable, 0 included.
        return (iabResult != 1 && iabResult != 5);
    }
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        boolean result = false;
        if (billingProcessor != null) {
            try {
                // True means the library took this activity result as its own purchase flow;
                // BuyActivity falls back to the default handling on false.
                result = billingProcessor.handleActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                // A library exception is swallowed and reported as not handled.
                e.toString();
            }
        }
        return result;
    }
    static boolean purchaseSku(Activity activity, String sku) {

        // The argument is the user's coupon code, not a SKU; only codes that skuForCode recognises
        // can reach purchase.
        sku = skuForCode(sku);
        if (billingProcessor != null && sku != null && billingReady) {
            return billingProcessor.purchase(activity, sku);
        } else {
            return false;
        }
    }
    /**
     * Returns true only when this call created the processor, and false when one already existed
     * or construction threw. The activity may be null, as it is through initialize(Context); then
     * the ready callback only sets billingReady.
     */
    public static boolean initialize(final Context context, final InfoNewActivity activity) {

        AesDecryptor decryptor = new AesDecryptor();
        try {
            if (billingProcessor == null) {
                // The string argument comes from AesDecryptor.decrypt at runtime; if decryption or
                // construction throws, the catch returns false and billingProcessor stays null.
                billingProcessor = new BillingProcessor(context, new String(decryptor.decrypt("34c97156e870dd17ebad594f46073c35c3fa67a8bf0d37544b482e4a92486c87d09f31ba301bdac44c5a155b912289cf519fb51714f03325ff08586a7032e81c27a557ef0ee3402bd555e8162104e96e87cdc31c3f0da53909b6fd0bdf6970a77954323478ba26da60fc7072c94651da1a31a5bc7f7fa6af37aecbc5804578239ad01d9d6cccc3c1ba3f46ac586dd3dd79daacdaacc4b652985d9c362c61426d21b7586dfe89b7d91f5de3a2d568d2cf39ca03594d32f334ea2dd2cbeae8f180272a196f9f554edefc4091a594be2b1333234e023e508a16f174fc2b2204b3158b8983ca5d7b8b4d130663209db071197af26d88946320e455c8424dc6e8ae48a99e1556adcc8c58dc60f1a279db0a96afbc3169bed51ded71c6d3836a64665d023d2c16000c8b9890123efabf1ad388f8a2c528b409a007743e7a08919902522201ee6e4aeb7d83778171e11fafc8c2d51831875d77aa828d6db808cb139facfc52a2c0e1d6e8b933960909dec61c499fdcd22ffb81bf56df9c3cb93bdc459f8d3628c822f804f9ee08f07ed2182966")), new BillingProcessor.IBillingHandler() {
                    // Errors and purchase events are not acted on here; completion is noticed
                    // through handleActivityResult followed by isPremium.
                    @Override
                    public void onBillingError(int iabResult, Throwable error) {
                    }

                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                    }

                    @Override
                    public void onBillingInitialized() {
                        // Set before the premium check so that purchases are open as soon as the
                        // library is ready.
                        billingReady = true;
                        if (activity != null) {
                            // Premium users get the price check and then onProPurchased(false);
                            // all other users get ads loaded.
                            if (isPremium()) {
                                verifyPrices(activity);
                                activity.onProPurchased(false);
                            } else {
                                activity.loadAds();
                            }
                        }
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        // Settings are reloaded once past purchases have been restored.
                        AppSettings.load(context);
                    }
                });
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.toString();
            return false;
        }
    }
    /**
     * Maps a coupon code to its product details. Returns null for an unknown code or a missing
     * processor; it does not wait for billingReady.
     */
    static SkuDetails getSkuDetails(String sku) {
        SkuDetails optionDetails = null;
        sku = skuForCode(sku);
        if (billingProcessor != null && sku != null) {
            optionDetails = billingProcessor.getPurchaseListingDetails(sku);
            return optionDetails;
        } else {
            return null;
        }
    }
    private static void verifyPrices(Activity activity) {
        SkuDetails[] priceList = BillingHelper.getProductDetails();
        // Element 0 is the subscription, as built by getProductDetails.
        if (priceList == null || priceList[0] == null) {
            return;
        }
        try {
            // The title must split on ", " or "(" into at least two pieces. For example, "Pro,
            // monthly" gives ["Pro", "monthly"]; a title with neither separator has no index 1,
            // which throws and closes the activity.
            String title = priceList[0].title.split(",\\s|\\(")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            activity.finish(); // something wrong with google play prices
        }
    }
    public static boolean initialize(Context context) {
        return BillingHelper.initialize(context, null);
    }
    /**
     * Returns [subscription, one-time] details, and either element may be null. The result is null
     * when there is no processor, or when the one-time lookup throws NullPointerException while
     * the subscription details are also null.
     */
    public static SkuDetails[] getProductDetails() {
        SkuDetails[] priceArray = null;
        if (billingProcessor != null) {
            SkuDetails subDetails = null;
            SkuDetails onetimeDetails = null;
            try {
                subDetails = billingProcessor.getSubscriptionListingDetails("monthly_sub_2");
            } catch (NullPointerException ignore) {
            }
            try {
                onetimeDetails = billingProcessor.getPurchaseListingDetails("one_time_purch");
            } catch (NullPointerException e) {
                if (subDetails == null) {
                    return null;
                }
            }
            priceArray = new SkuDetails[]{subDetails, onetimeDetails};
        }
        return priceArray;
    }
    static SkuDetails getChristmasDetails() {
        SkuDetails christmasDetails = null;
        if (billingProcessor != null) {
            try {
                // Any exception from the lookup leaves the result null.
                christmasDetails = billingProcessor.getPurchaseListingDetails("one_time_christmas");
            } catch (Exception ignore) {
            }
        }
        return christmasDetails;
    }
    public static void startBuyActivity(Context context) {
        Intent intent = new Intent(context, BuyActivity.class);
        ((Activity) context).startActivityForResult(intent, 8104);
    }

    static boolean purchaseOneTime(Activity activity) {
        if (activity != null && billingProcessor != null && billingReady) {
            return billingProcessor.purchase(activity, "one_time_purch");
        } else {
            return false;
        }
    }

    /**
     * False without a processor. Otherwise true when the monthly subscription is active or any of
     * the five one-time products is owned, as the library currently records it (refresh reloads
     * that record).
     */
    public static boolean isPremium() {
        if (billingProcessor != null) {
            boolean subSku = billingProcessor.isSubscribed("monthly_sub_2");
            boolean hasCoupon = false;
            if (billingProcessor.isPurchased("one_time_purch") ||
                    billingProcessor.isPurchased("one_time_wykop") ||
                    billingProcessor.isPurchased("one_time_christmas") ||
                    billingProcessor.isPurchased("one_time_promo") ||
                    billingProcessor.isPurchased("one_time_promo2")) {
                hasCoupon = true;
            }
            boolean result = subSku || hasCoupon;
            if (result) {

                return true;
            }
        }
        return false;
    }

    static boolean purchaseChristmas(Activity activity) {
        if (activity != null && billingProcessor != null && billingReady) {
            return billingProcessor.purchase(activity, "one_time_christmas");
        } else {
            return false;
        }
    }

    /**
     * Reloads the owned purchases from the store, so isPremium answers from fresh data.
     */
    public static void refresh() {
        if (billingProcessor != null) {
            billingProcessor.loadOwnedPurchasesFromGoogle();
        }
    }

    public static void disposeBilling() {
        // Releases the processor but keeps the reference, unlike releaseBilling.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
    }

    static boolean purchaseSubscription(Activity activity) {
        if (activity != null && billingProcessor != null && billingReady) {
            // The monthly product is bought through subscribe rather than purchase, matching the
            // isSubscribed check in isPremium.
            return billingProcessor.subscribe(activity, "monthly_sub_2");
        } else {
            return false;
        }
    }
}
