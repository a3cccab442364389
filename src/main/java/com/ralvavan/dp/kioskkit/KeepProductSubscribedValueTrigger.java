/*
 * Builds an AFTER UPDATE trigger on the product table whose WHEN clause fires only when
 * IS_SUBSCRIBED goes from 1 to 0, and then sets it back to 1 on the row with the new id.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * While it exists, an update of a cached product that was subscribed, with a product that is not
 * marked subscribed, keeps the product subscribed.
 */
class KeepProductSubscribedValueTrigger extends Trigger {

    KeepProductSubscribedValueTrigger() {
        super("keep_product_subscribed_value");
    }

    @Override
    public String getTriggerCreate() {
        // A row that goes from 0 to 1, or that keeps either value, is left as written.
        return "CREATE TRIGGER " + getName() + " AFTER UPDATE ON " + Product.TABLE_NAME + " FOR EACH ROW WHEN OLD."
                + Product.IS_SUBSCRIBED + " = 1 AND NEW." + Product.IS_SUBSCRIBED + " = 0 BEGIN UPDATE " + Product.TABLE_NAME
                + " SET " + Product.IS_SUBSCRIBED + " = 1 WHERE " + Product.ID + " = NEW." + Product.ID + "; END";
    }
}
