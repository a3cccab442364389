/*
 * Shows the kiosk's subscription offers, grouped under their parent products, and starts a
 * subscription purchase when an offer row is clicked. onStart resets the two maps, registers for
 * subscription updates, asks the controller for every title's user subscriptions and builds the
 * list once from current data. Each later onSubscriptionsUpdated rebuilds it through
 * loadSubscriptions and populateSubscriptions, which hand both maps to SubscriptionLayout. A click
 * calls subscribeForProduct and turns _subscriptionsEnabled off; the purchase callbacks then show
 * the result and refresh or reset that flag.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.template.kiosk.support.KioskStatsTracker;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.grupovox.cbo.R;

/**
 * Acts as the layout's row click listener, the purchase listener passed to subscribeForProduct,
 * and the subscriptions listener registered in onStart.
 */
public class SubscriptionsFragment extends Fragment implements AdapterView.OnItemClickListener,
        KioskKitPurchaseListener, KioskKitSubscriptionsListener {

    /**
     * Set in onCreateView and used by every later lifecycle step and callback, so those steps rely
     * on the view having been created first.
     */
    KioskKitController _kioskKitController;
    private SubscriptionController _subscriptionController;

    /**
     * Parent product mapped to the offers shown under it; a TreeMap without a comparator orders
     * sections by Product's natural order.
     */
    private TreeMap<Product, List<Product>> _subscriptionsByProduct;
    /**
     * One adapter per parent product, using the same keys as _subscriptionsByProduct and the same
     * list objects as its values.
     */
    private TreeMap<Product, AFGenAdapter<Product>> _adaptersByProduct;
    /**
     * Whether the offer list accepts clicks; false from a successful subscribe call until
     * onPurchaseFailed.
     */
    protected boolean _subscriptionsEnabled;

    //layout
    private SubscriptionLayout _subscriptionLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per fragment creation, not on every start.
        KioskStatsTracker.getInstance(getActivity()).pageViewed(getActivity(), "subscriptions");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        _kioskKitController = KioskKitController.getInstance(this.getActivity());
        //Creates the main layout
        _subscriptionLayout = new SubscriptionLayout(this.getActivity());
        // The layout fills the whole container.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _subscriptionLayout.setLayoutParams(params);
        _subscriptionLayout.setOnItemClickListener(this);

        return _subscriptionLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fresh maps on each start drop any sections built during an earlier start.
        _subscriptionsByProduct = new TreeMap<Product, List<Product>>();
        _adaptersByProduct = new TreeMap<Product, AFGenAdapter<Product>>();
        // Removed in onStop, so subscription updates only reach this fragment between start and
        // stop.
        _kioskKitController.addKioskKitSubscriptionsListener(this);
        _subscriptionsEnabled = true;
        _subscriptionController = new SubscriptionController(getActivity());

        // Builds the list right away from cached data; the answers to these requests arrive later
        // through onSubscriptionsUpdated, which rebuilds it.
        requestUserSubscriptions();
        loadSubscriptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the flag, including a value changed by onPurchaseFailed while the list was not
        // refreshed.
        _subscriptionLayout.setListEnabled(_subscriptionsEnabled);

    }

    @Override
    public void onStop() {
        _kioskKitController.removekioskKitSubscriptionsListener(this);

        super.onStop();
    }

    private void requestUserSubscriptions() {
        // Gets the current user subscriptions
        for (Title title : _kioskKitController.getTitles()) {
            // One request per title, so the list can be rebuilt once per answer.
            _kioskKitController.requestUserSubscriptionsForTitleId(title.getId());
        }
    }

    /**
     * With hasSubscriptions true, only products reporting isSubscribed get a section; otherwise
     * every product passed in gets one, and loadSubscriptions has already limited that list to
     * subscription products with offers.
     */
    private void populateSubscriptions(List<Product> products, boolean hasSubscriptions) {
        // For each title of subscriptions, initializes the subscriptions tree map

        UserData userData = ConnectionHelper.getInstance(getActivity()).getUserData();

        // Because the adapters are cleared here, the null check below creates a new adapter for
        // each product in this pass unless the same product appears twice.
        _adaptersByProduct.clear();
        _subscriptionsByProduct.clear();

        // if the user already has subscribed products ...
        if (hasSubscriptions) {
            for (Product product : products) {
                if (product.isSubscribed()) {
                    List<Product> subscriptions = product.getSubscriptions();
                    // If several offers are valid, the loop keeps the last one: with offers A and
                    // B both valid, only B is shown.
                    Product validSubscription = null;
                    for (Product subscription : subscriptions) {
                        if (userData.isSubscriptionValid(subscription.getId())) {
                            // These flags decide clicks: onItemClick ignores offers marked
                            // subscribed.
                            subscription.setSubscribed(true);
                            validSubscription = subscription;
                        } else {
                            subscription.setSubscribed(false);
                        }
                    }

                    // In tester mode this branch keeps offers without a price as they are, with no
                    // tester label.
                    if (_kioskKitController.canRetrievePrices() && !_kioskKitController.isTester()) {
                        Iterator<Product> it = subscriptions.iterator();
                        while (it.hasNext()) {
                            Product p = it.next();
                            if (TextUtils.isEmpty(p.getPrice())) {
                                // do not display product without a price
                                it.remove();
                            }
                        }
                    }

                    // The valid offer is held in a variable, so it is re-added even if the price
                    // filter just removed it.
                    if (validSubscription != null) {
                        // only addition the valid subscription
                        subscriptions.clear();
                        subscriptions.add(validSubscription);
                    }
                    // The same list object goes to the map and to the adapter, so both show the
                    // same offers.
                    _subscriptionsByProduct.put(product, subscriptions);

                    AFGenAdapter<Product> subscriptionsAdapter = _adaptersByProduct.get(product);
                    if (subscriptionsAdapter == null) {
                        _adaptersByProduct.put(product, new AFGenAdapter<Product>(getActivity(), subscriptions, SubscriptionListItem.class));
                    }
                }
            }
        } else {
            for (Product product : products) {

                List<Product> subscriptions = product.getSubscriptions();
                Product validSubscription = null;
                for (Product subscription : subscriptions) {
                    if (userData.isSubscriptionValid(subscription.getId())) {
                        validSubscription = subscription;
                        subscription.setSubscribed(true);
                    } else {
                        subscription.setSubscribed(false);
                    }
                }
                // cannot retrieve price => add all without a price

                if (_kioskKitController.canRetrievePrices()) {
                    if (_kioskKitController.isTester()) {
                        // allow the display of product without a price with mention of tester mode
                        for (Product p : subscriptions) {
                            if (TextUtils.isEmpty(p.getPrice())) {
                                // Gives an empty price visible text so testers can still see and
                                // pick the offer.
                                p.setPrice("(display because tester mode)");
                            }
                        }
                    } else {
                        Iterator<Product> it = subscriptions.iterator();
                        while (it.hasNext()) {
                            Product p = it.next();
                            if (TextUtils.isEmpty(p.getPrice())) {
                                // do not display product without a price
                                it.remove();
                            }
                        }
                    }
                }

                if (validSubscription != null) {
                    // only addition the valid subscription
                    subscriptions.clear();
                    subscriptions.add(validSubscription);
                }
                _subscriptionsByProduct.put(product, subscriptions);

                AFGenAdapter<Product> subscriptionsAdapter = _adaptersByProduct.get(product);
                if (subscriptionsAdapter == null) {
                    _adaptersByProduct.put(product, new AFGenAdapter<Product>(getActivity(), subscriptions, SubscriptionListItem.class));
                }
            }
        }
        // The layout receives both maps and builds one section per key.
        _subscriptionLayout.setSubscriptionSections(_subscriptionsByProduct, _adaptersByProduct);
    }

    private void loadSubscriptions() {
        UserData userData = ConnectionHelper.getInstance(getActivity()).getUserData();
        // The user counts as having subscriptions only when the list is non-null and non-empty; an
        // empty list takes the filtered path below.
        boolean hasSubsToUse = userData.getSubscribedProducts() != null && !userData.getSubscribedProducts().isEmpty();
        List<Product> products = new ArrayList<Product>();
        List<Product> allProducts = new ArrayList<Product>();
        for (Title title : _kioskKitController.getTitles()) {
            // Products of all titles are merged into one list before filtering.
            allProducts.addAll(title.getProducts());
        }

        if (hasSubsToUse) {
            // Passes every product; populateSubscriptions then keeps only those marked subscribed.
            populateSubscriptions(allProducts, hasSubsToUse);
        } else {
            for (Product p : allProducts) {
                List<Product> subscriptions = p.getSubscriptions();

                // add products with statut subscription and having subscription child
                if (p.getKind() == ConnectionGlobals.ProductKind.Subscription && subscriptions != null && !subscriptions.isEmpty()) {
                    products.add(p);
                }
            }
            // Sorted by Product's natural order, the same order the TreeMaps use.
            Collections.sort(products);
            populateSubscriptions(products, hasSubsToUse);
        }
    }

    // ************
    // on subscription click

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Relies on every row being a SubscriptionListItem; any other row view would throw
        // ClassCastException here.
        final Product product = ((SubscriptionListItem) view).getModel();

        // if the model has not already a purchase
        if (!product.isSubscribed()) {

            ConnectionError error;
            // The returned error covers only starting the purchase; NoError means the outcome
            // arrives later through onPurchaseCompleted or onPurchaseFailed.
            error = _kioskKitController.subscribeForProduct(product, this);

            // An error occured while subscribing
            if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
            }
            // subscribing is in progress
            else {
                // disable user products list to prevent several messages
                _subscriptionsEnabled = false;
                // Blocks more clicks so a second purchase cannot start while one is running.
                _subscriptionLayout.setListEnabled(_subscriptionsEnabled);
            }
        }
    }

    // *********
    // callbacks

    @Override
    public void onSubscriptionsUpdated() {
        // Callbacks can arrive after the fragment is detached, when getActivity and getString are
        // not usable.
        if (isAdded()) {
            loadSubscriptions();
        }
    }

    @Override
    public void onPurchaseCompleted(String purchaseToken, String productId) {
        if (isAdded()) {
            Activity activity = getActivity();
            // The product is looked up by id for the stats event.
            Product product = _kioskKitController.getProductWithId(productId);
            KioskStatsTracker.getInstance(activity).trackSubscriptionBuy(activity, product, purchaseToken);
            // Asks for fresh subscriptions so the list is rebuilt with the new offer marked
            // subscribed.
            requestUserSubscriptions();

            // The placeholder in the resource text is replaced with the in-app store's display
            // name.
            String message = getString(R.string.subscription_suceeded__it_will_be_renewed_automatically__you_can_change_your_subscription_on_your_itunes_account_settings).replace("-AppStoreName-", _kioskKitController.getInAppStoreDisplayName());
            // An account that is not linked gets an extra hint about restoring the purchase.
            if(!_kioskKitController.isLinked()) {
                message += "\n\n" + getString(R.string.afdpkw_subscription_purchased_info_restore);
            }
            DialogUtils.showSimpleDialog(getActivity(), 0, this.getString(R.string.subscriptions), message, null);
        }
    }

    @Override
    public void onPurchaseFailed(String productId,
                                 ConnectionError error, boolean silent) {
        if (isAdded()) {
            KioskStatsTracker.getInstance(getActivity()).trackSubscriptionCancel(getActivity(), productId, error);
            // Only the flag is reset; the layout applies it at the next onResume.
            _subscriptionsEnabled = true;

            // Already bought error
            if (error.getType() == ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && silent == false) {
                String message = getString(R.string.afdptek_restore_subscription_already_bought);
                // A string resource equal to "true" turns on the extra restore help text.
                if (getString(R.string.afdptek_public_restore_help_info).contentEquals("true")) {
                    message += getString(R.string.afdptek_restore_subscription_already_bought_info);
                }

                DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), message, null);
            }

            // Any other error, except a user cancellation
            else if (error.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError && silent == false) {
                DialogUtils.showSimpleDialog(getActivity(), android.R.drawable.ic_dialog_alert, getString(R.string.error), error.getMessage(), null);
            }
        }
    }

}
