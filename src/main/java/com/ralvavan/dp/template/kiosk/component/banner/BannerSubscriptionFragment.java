package com.ralvavan.dp.template.kiosk.component.banner;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionActionEventListener;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

import net.grupovox.cbo.R;

public class BannerSubscriptionFragment extends Fragment implements SubscriptionListener {

    private SubscriptionController subscriptionController;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller must be created and registered before the first loadUrl below, because
        // getBannerUrl reads the user's subscriptions from it.
        subscriptionController = new SubscriptionController(getActivity());
        subscriptionController.initialize(getActivity());
        subscriptionController.addSubscriptionsListeners(this);
        View rootView = inflater.inflate(R.layout.fragment_banner_subscription, container, false);
        webView = (WebView) rootView.findViewById(R.id.fragment_banner_subscription_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("subscription://")) {
                    String productSku = url.replace("subscription://", "");

                    Product productToSub = null;
                    List<Product> products = subscriptionController.getAllSubscriptions();
                    // The loop does not stop at the first match, so if several products share the
                    // SKU, the last one in the list is used.
                    for (Product product : products) {
                        if (product.getSku().contentEquals(productSku)) {
                            productToSub = product;
                        }
                    }

                    // A product the user already subscribes to starts no purchase and shows no
                    // dialog.
                    if (productToSub != null && !productToSub.isSubscribed()) {
                        KioskKitController kitController = KioskKitController.getInstance(getActivity());
                        // The returned error covers only starting the purchase. The outcome
                        // arrives later through this listener.
                        ConnectionError error = kitController.subscribeForProduct(productToSub, new KioskKitPurchaseListener() {
                            @Override
                            public void onPurchaseCompleted(String productId, String newContent) {
                                // Reloading lets getBannerUrl pick the subscribed variant of the
                                // banner.
                                webView.loadUrl(getBannerUrl());
                            }

                            @Override
                            public void onPurchaseFailed(String productId, ConnectionError error, boolean isRestore) {
                                // A cancellation by the user ends silently. Any other failure type
                                // is shown with its message.
                                if (error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError) {
                                    DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
                                }
                            }
                        });

                        if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                            DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
                        }
                    } else if (productToSub == null) {
                        ConnectionError error = ConnectionErrorFactory.getInstance(getActivity()).getError(ConnectionError.ConnectionErrorType.UnknownProductError);
                        DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage() + " (" + productSku + ")", null);
                    }
                } else {
                    // Links that are not purchase requests load in this same WebView and do not
                    // open another app.
                    view.loadUrl(url);
                }

                // Returning true tells the WebView that this method has handled every URL,
                // including the ones it loaded itself above.
                return true;
            }
        });
        webView.loadUrl(getBannerUrl());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        subscriptionController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscriptionController.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptionController.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        subscriptionController.onStop();
    }

    private String getBannerUrl() {
        // The smallest screen width decides the device class. For example, 360dp is under 600 and
        // counts as a phone, while 600dp and above counts as a tablet.
        boolean phone = DeviceUtils.getSmallestScreenWithDP(getActivity()) < 600;
        // Holding any single subscription is enough to count as subscribed.
        boolean subscribed = !subscriptionController.getUserSubscriptions().isEmpty();

        String string;

        // The two flags select one of four URL string resources, one for each combination of phone
        // or tablet and subscribed or not.
        if (phone && subscribed)
            string = getString(R.string.banner_subscription_url_phone_subscribed);
        else if (phone)
            string = getString(R.string.banner_subscription_url_phone_unsubscribed);
        else if (subscribed)
            string = getString(R.string.banner_subscription_url_tablet_subscribed);
        else
            string = getString(R.string.banner_subscription_url_tablet_unsubscribed);

        return string;
    }

    @Override
    public void onSubscriptionSuccess() {
        // Both success callbacks reload the banner so it reflects the new subscription.
        webView.loadUrl(getBannerUrl());
    }

    @Override
    public void onSubscriptionSuccess(String s, String s2) {
        webView.loadUrl(getBannerUrl());
    }

    @Override
    public void onSubscriptionFailed(String s, ConnectionError connectionError) {

    }

    @Override
    public void onSubscriptionFailed(ConnectionError connectionError) {

    }

    @Override
    public void onSubscriptionFailedRegister(String s, ConnectionError connectionError) {

    }

    @Override
    public void onSubscriptionsUpdated() {
        webView.loadUrl(getBannerUrl());
    }

    @Override
    public void onUserSubscriptionsUpdated(List<Product> list) {

    }

    @Override
    public void onSubscriptionsUpdated(List<Product> list) {

    }

    @Override
    public void onSubscriptionsCanceled(String s) {
        // A cancellation can change whether the user still holds any subscription, so the banner
        // variant is chosen again.
        webView.loadUrl(getBannerUrl());
    }

    @Override
    public void onSubscriptionAlreadyBought(String s) {

    }

    @Override
    public void setOnSubscriptionActionEventListener(SubscriptionActionEventListener listener) {

    }
}
