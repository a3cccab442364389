/*
 * Checks KioskKitDataController's DAOs directly, using issues and products built from maps shaped
 * like server answers. A batch createOrUpdate given a trigger keeps chosen stored values while
 * taking the rest from the new objects. An update with a value map changes only the listed issues.
 * Each test gets a new data controller, which is closed afterwards.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * The cache's rules the jobs rest on: the batch triggers and the update of listed issues.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitDataControllerTest {

    private KioskKitDataController data;
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        data = new KioskKitDataController(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        data.close();
    }

    /**
     * Only id, name and acquired are set in the map, so every other field keeps its default, and
     * read is false, as the check without a trigger shows.
     */
    private Issue issueFromServer(String id, boolean acquired) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", "Issue " + id);
        map.put("acquired", acquired);
        return Issue.getIssueFromIssueInfo(new IssueInfo(map, "net.grupovox.cbo"), null, gson);
    }

    private Product productFromServer(String id) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("productId", id);
        map.put("kind", "subscription");
        map.put("subscriptionInterval", "1 month");
        return Product.getProductFromProductInfo(new ProductInfo(map), null);
    }

    @Test
    public void aRefreshBatchKeepsTheReadingProgressAndTheSubscriptions() {
        Issue read = issueFromServer("weekly-1", false);
        read.setRead(true);
        read.setReadDate(new Date(1000L));
        data.getIssueDao().createOrUpdate(read);
        // The incoming copy is unread; with the trigger, the stored read flag and date survive
        // while acquired takes the new value true.
        data.getIssueDao().createOrUpdate(Collections.singletonList(issueFromServer("weekly-1", true)), new KeepOldReadValuesTrigger());

        Issue saved = data.getIssueDao().queryEqual("id", "weekly-1").get(0);
        assertTrue("the server's values are saved", saved.isAcquired());
        assertTrue(saved.isRead());
        assertEquals(new Date(1000L), saved.getReadDate());

        // without the trigger the row takes the values given
        data.getIssueDao().createOrUpdate(Collections.singletonList(issueFromServer("weekly-1", true)), null);
        assertFalse(data.getIssueDao().queryEqual("id", "weekly-1").get(0).isRead());

        Product subscribed = productFromServer("weekly-month");
        subscribed.setSubscribed(true);
        // Stored state: month is subscribed and year is not. The next batch flips both, and with
        // the trigger month stays subscribed while year takes its new true, so a stored true is
        // kept.
        data.getProductDao().createOrUpdate(Arrays.asList(subscribed, productFromServer("weekly-year")), null);
        Product newlySubscribed = productFromServer("weekly-year");
        newlySubscribed.setSubscribed(true);
        data.getProductDao().createOrUpdate(Arrays.asList(productFromServer("weekly-month"), newlySubscribed),
                new KeepProductSubscribedValueTrigger());
        assertTrue(data.getProductDao().queryEqual("id", "weekly-month").get(0).isSubscribed());
        assertTrue(data.getProductDao().queryEqual("id", "weekly-year").get(0).isSubscribed());
    }

    @Test
    public void anUpdateChangesOnlyTheListedIssues() {
        Issue first = issueFromServer("weekly-1", true);
        Issue second = issueFromServer("weekly-2", true);
        data.getIssueDao().createOrUpdate(Arrays.asList(first, second), null);

        HashMap<String, Object> reset = new HashMap<String, Object>();
        reset.put("acquired", false);
        reset.put("inLibrary", false);
        // update returns the number of rows changed: one for a single listed issue, and zero for
        // an empty list, which touches nothing.
        assertEquals(1, data.getIssueDao().update(reset, Collections.singletonList(first)));
        assertEquals(0, data.getIssueDao().update(reset, Collections.<Issue>emptyList()));

        assertFalse(data.getIssueDao().queryEqual("id", "weekly-1").get(0).isAcquired());
        assertTrue(data.getIssueDao().queryEqual("id", "weekly-2").get(0).isAcquired());
    }
}
