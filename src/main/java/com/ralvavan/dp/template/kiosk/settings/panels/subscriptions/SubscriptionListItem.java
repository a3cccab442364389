/*
 * A vertical row of two text views, filled by updateModel from a Product, which it keeps for
 * getModel. The detail line joins whichever of interval, price and the subscribed label are
 * present.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.subscriptions;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;

import net.grupovox.cbo.R;

/**
 * A row of the subscriptions' list: a subscription's name, its period and price, marked when the
 * user has it.
 */
public class SubscriptionListItem extends AFItem {

    private final TextView labelView;
    private final TextView detailView;
    private Product model;

    public SubscriptionListItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Pixels.convertDipsToPixels(context, 16);
        // 16dp at the sides, 8dp at the top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelView.setTextColor(getResources().getColor(R.color.app_text_primary_color));
        addView(labelView);

        detailView = new TextView(context);
        detailView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        addView(detailView);
    }

    @Override
    public void updateModel(Object model) {
        // The model must be a Product; anything else makes this cast throw.
        this.model = (Product) model;
        labelView.setText(this.model.getLabel());
        StringBuilder detail = new StringBuilder();
        if (!TextUtils.isEmpty(this.model.getSubscriptionInterval())) {
            detail.append(this.model.getSubscriptionInterval());
        }
        if (!TextUtils.isEmpty(this.model.getPrice())) {
            // The separator goes in only when something precedes it. For example, no interval, a
            // price and a subscription give "price · subscribed text", with no leading separator.
            // With nothing present, the detail is empty.
            detail.append(detail.length() > 0 ? " · " : "").append(this.model.getPrice());
        }
        if (this.model.isSubscribed()) {
            detail.append(detail.length() > 0 ? " · " : "").append(getResources().getString(R.string.afdptek_subscription_subscribed));
        }
        detailView.setText(detail);
    }

    /**
     * @return the subscription the row shows
     */
    public Product getModel() {
        // Null until updateModel has run.
        return model;
    }
}
