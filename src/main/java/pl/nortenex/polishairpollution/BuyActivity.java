/*
 * Runs the purchase screen: it shows store prices, offers subscription, one-time, coupon and
 * seasonal purchases, and reports back to the caller whether the user became premium. onCreate
 * starts background price lookups, swaps in the Christmas card if that promo is active, registers
 * the click handlers and loads a localized HTML description. Every BillingHelper lookup runs on a
 * new thread and posts its result through runOnUiThread, because views may only be touched on the
 * UI thread. In the coupon flow, a tap opens a dialog, the code is stored in couponCode, a
 * background lookup runs, and the card then becomes either a buy button or stays as code entry.
 */
package pl.nortenex.polishairpollution;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BuyActivity extends Activity {

    /**
     * setupButtons reads this flag, so showChristmasPromo must run before setupButtons in
     * onCreate.
     */
    private boolean christmasActive = false;
    /**
     * The raw text the user typed. The lookup thread reads it, and so does the coupon buy click,
     * which maps it to a SKU again.
     */
    String couponCode;
    /**
     * Assigned in setupProWebView; onBackPressed dereferences it, so that setup must have run
     * first.
     */
    ScrollView scrollView;

    private void applyCoupon() {
        // showProgress(true) also removes the card's click listener, which blocks repeat taps
        // while the lookup runs; showCouponDetails registers a new one.
        showProgress(true);
        loadCoupon();
    }

    private void showCouponDetails(SkuDetails couponSkuDetails) {
        // set coupon title, price and description
        String title;
        String subtitle;
        // Null means the code was not recognised or billing is not set up; the card reverts to
        // asking for a code.
        if (couponSkuDetails == null) {
            Toast.makeText(this, getString(R.string.coupon_wrong_code), Toast.LENGTH_LONG).show();

            // register coupon click action
            setCouponAction(true);
        } else {
            TextView couponText = findViewById(R.id.couponText);
            // Shows the second piece after splitting on ", " or "(". For example, "Coupon, Premium
            // (Air)" gives "Premium ". A title with neither separator throws
            // ArrayIndexOutOfBoundsException here.
            title = couponSkuDetails.title.split(",\\s|\\(")[1];
            couponText.setText(title);
            couponText.setTextColor(0xff1178c0);

            TextView couponPriceText = findViewById(R.id.couponPriceText);
            couponPriceText.setBackgroundColor(0xff1178c0);
            couponPriceText.setText(couponSkuDetails.priceText);
            subtitle = couponSkuDetails.description;
            ((TextView) findViewById(R.id.couponDescText)).setText(subtitle);

            // register coupon buy action
            setCouponAction(false);
        }
        showProgress(false);
    }

    private void setCouponAction(boolean clickEnterCode) {
        // With true, a tap asks for a code; with false, a tap buys the product that the stored
        // couponCode maps to.
        findViewById(R.id.couponLay).setOnClickListener(clickEnterCode ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BillingHelper.purchaseSku(BuyActivity.this, couponCode)) {
                    showPurchaseError();
                }
            }
        });
    }

    /**
     * Index 0 holds the subscription and index 1 the one-time product. A null element leaves that
     * card's layout text untouched.
     */
    private void showPrices(SkuDetails[] priceList) {
        // set title, description and price fields

        if (priceList != null) {
            String title;
            String subtitle;

            if (priceList[0] != null) {
                String monthlyPrice = priceList[0].priceText;
                TextView monthPriceText = findViewById(R.id.monthPriceText);
                // The price gets the per-month suffix string appended, for example a price
                // followed by the localized "/mo" text.
                monthPriceText.setText(monthlyPrice.concat(getString(R.string.monthly_subscription_mo)));
                title = priceList[0].title.split(",\\s|\\(")[1];
                ((TextView) findViewById(R.id.monthText)).setText(title);
                subtitle = priceList[0].description;
                ((TextView) findViewById(R.id.monthDescText)).setText(subtitle);
            }

            if (priceList[1] != null) {
                String onetimePrice = priceList[1].priceText;
                ((TextView) findViewById(R.id.oneTimePriceText)).setText(onetimePrice);
                title = priceList[1].title.split(",\\s|\\(")[1];
                ((TextView) findViewById(R.id.oneTimeText)).setText(title);
                subtitle = priceList[1].description;
                ((TextView) findViewById(R.id.oneTimeDescText)).setText(subtitle);
            }
        }
    }

    private void showChristmasPrice(SkuDetails skuChristmas) {
        TextView christmasPriceText = findViewById(R.id.christmasPriceText);
        // Only called with non-null details, because loadChristmasPrice filters out null.
        christmasPriceText.setText(skuChristmas.priceText);
    }

    private void showProgress(boolean show) {
        View progressBar = findViewById(R.id.progressBar);
        View couponText = findViewById(R.id.couponText);
        View couponPriceText = findViewById(R.id.couponPriceText);
        View couponDescText = findViewById(R.id.couponDescText);

        // The texts become INVISIBLE rather than GONE so that the card keeps its size while the
        // spinner shows.
        if (show) {
            // hide values, show progress bar
            findViewById(R.id.couponLay).setOnClickListener(null);
            progressBar.setVisibility(View.VISIBLE);
            couponText.setVisibility(View.INVISIBLE);
            couponPriceText.setVisibility(View.INVISIBLE);
            couponDescText.setVisibility(View.INVISIBLE);
        } else {
            // show values, hide progress bar
            progressBar.setVisibility(View.GONE);
            couponText.setVisibility(View.VISIBLE);
            couponPriceText.setVisibility(View.VISIBLE);
            couponDescText.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isChristmasPromoActive() {
        Calendar cal = Calendar.getInstance();
        // Calendar.set leaves the millisecond field at its current value, so the cutoff is
        // midnight local time on the fixed day plus those milliseconds.
        cal.set(2016, Calendar.DECEMBER, 31, 0, 0, 0);
        Date christmasEnd = cal.getTime();
        Date currentTime = new Date();
        return currentTime.before(christmasEnd);
    }

    private void showChristmasPromo() {
        if (isChristmasPromoActive()) {
            christmasActive = true;

            RelativeLayout couponLay = findViewById(R.id.couponLay);
            // The Christmas card replaces the coupon card in the same place.
            couponLay.setVisibility(View.GONE);

            RelativeLayout christmasLay = findViewById(R.id.christmasLay);
            christmasLay.setVisibility(View.VISIBLE);

            loadChristmasPrice();
        }
    }

    private void loadCoupon() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The lookup runs off the UI thread; only the view update is posted back.
                final SkuDetails couponSkuDetails = BillingHelper.getSkuDetails(couponCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCouponDetails(couponSkuDetails);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    private void setupButtons() {
        // register subscription buy action
        findViewById(R.id.monthSubscriptionLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BillingHelper.purchaseSubscription(BuyActivity.this)) {
                    showPurchaseError();
                }
            }
        });

        // register one time buy action
        findViewById(R.id.oneTimeLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BillingHelper.purchaseOneTime(BuyActivity.this)) {
                    showPurchaseError();
                }
            }
        });

        // register coupon click action
        setCouponAction(true);

        // register christmas buy action
        if (christmasActive) {
            findViewById(R.id.christmasLay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!BillingHelper.purchaseChristmas(BuyActivity.this)) {
                        showPurchaseError();
                    }
                }
            });
        }
    }

    private void loadPrices() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SkuDetails[] priceList = BillingHelper.getProductDetails();

                // take display params from synchronized UI thread
                if (priceList != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPrices(priceList);
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    private void setupProWebView() {
        WebView webView = findViewById(R.id.proWebView);
        String language = Locale.getDefault().getLanguage();
        // Any language other than en or pl falls back to en, so the loaded asset is always
        // pro_en.html or pro_pl.html.
        if (!language.equals("en") && !language.equals("pl")) {
            language = "en";
        }
        webView.loadUrl("file:///android_asset/pro_".concat(language).concat(".html"));
        scrollView = findViewById(R.id.scrollView);
        findViewById(R.id.arrowUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollView.scrollTo(0, 0);
            }
        });
    }

    private void loadChristmasPrice() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final SkuDetails christmasPrice = BillingHelper.getChristmasDetails();

                // take display params from synchronized UI thread
                if (christmasPrice != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showChristmasPrice(christmasPrice);
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    @SuppressLint("InflateParams")
    private void showCouponDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // No parent is passed because the dialog supplies the container, hence the lint
        // suppression.
        View promptView = layoutInflater.inflate(R.layout.dialog_buy_coupon, null);
        final EditText couponEdit = promptView.findViewById(R.id.couponEdit);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle(R.string.coupon_code_enter);
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The code is read only when OK is pressed. Empty text maps to no SKU and ends in
                // the wrong-code toast.
                couponCode = couponEdit.getText().toString();
                applyCoupon();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    private void showPurchaseError() {
        Toast.makeText(BuyActivity.this, getString(R.string.purchase_display_error), Toast.LENGTH_SHORT).show();
    }

    public void cancel(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // False means this is not a billing result, so default handling applies. True without
        // premium keeps the screen open with the cancelled result.
        if (!BillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (BillingHelper.isPremium()) {
                setResult(Activity.RESULT_OK);
                finish(); // exit screen if purchased
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back press scrolls to the top, and the second one leaves the screen.
        if (scrollView.getScrollY() != 0) {
            scrollView.scrollTo(0, 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy);
        // This stays the result unless a handled purchase makes the user premium.
        setResult(Activity.RESULT_CANCELED); // returned result if user pressed Back key

        // display google play prices
        loadPrices();

        // display promotional banner
        showChristmasPromo();

        // register onClick buttons
        setupButtons();

        // load WebView with PRO description
        setupProWebView();
    }
}
