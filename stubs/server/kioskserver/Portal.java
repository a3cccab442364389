/*
 * Stand-in for the publishing portal's application controller: answers the requests of
 * ConnectionHelper from the catalogue and from the state it keeps while it runs (accounts,
 * sessions, owners' purchases and libraries, used receipts and vouchers, notification
 * subscriptions, stats).
 */
package kioskserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Portal {

    // Status codes, the numbers of ConnectionError.ConnectionErrorType.
    static final int OK = 0;
    static final int NO_SESSION = 3;
    static final int BAD_PARAMETER = 5;
    static final int BAD_APPLICATION = 6;
    static final int MISSING_APP_CERTIFICATE = 8;
    static final int ACTION_FAILED = 102;
    static final int MISSING_FIELDS = 103;
    static final int MALFORMED_DATA = 105;
    static final int BAD_LOGIN = 202;
    static final int INVALID_LOGIN = 203;
    static final int INVALID_PASSWORD = 204;
    static final int LOGIN_ALREADY_USED = 205;
    static final int USER_NOT_FOUND = 212;
    static final int NO_TITLE_FOUND = 304;
    static final int ISSUE_NOT_FOUND = 305;
    static final int NO_PRODUCT_FOUND = 306;
    static final int ISSUE_NOT_ACQUIRED = 309;
    static final int NO_SOURCE_FOUND = 311;
    static final int RECEIPT_ALREADY_USED = 403;
    static final int VOUCHER_ALREADY_USED = 601;
    static final int BAD_VOUCHER_CODE = 602;

    private static final String AVEPUBLISHING = "avepublishing";

    /** An answer: its status and, on success, its data. */
    static final class Answer {
        final int status;
        final String message;
        final Object data;

        Answer(int status, String message, Object data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    private static final class Account {
        String email;
        String type;
        String password;
        String metadata;
    }

    private static final class Session {
        String uid;
        Account account;
    }

    /** What a device (not linked) or an account owns. */
    private static final class Owner {
        final Set<String> acquired = new LinkedHashSet<String>();
        final Set<String> library = new LinkedHashSet<String>();
        final Set<String> subscriptions = new LinkedHashSet<String>();
        final Set<String> vouchers = new LinkedHashSet<String>();
    }

    private final Gson _gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Application _application;
    private final Catalogue _catalogue;
    private final String _baseUrl;

    private final Map<String, Account> _accounts = new HashMap<String, Account>();
    private final Map<String, Session> _sessions = new HashMap<String, Session>();
    private final Map<String, Owner> _owners = new HashMap<String, Owner>();
    private final Map<String, String> _receiptOwners = new HashMap<String, String>();
    private final Map<String, String> _downloadKeys = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> _notifications = new HashMap<String, Map<String, Object>>();
    private final List<Object> _stats = new ArrayList<Object>();

    Portal(Application application, Catalogue catalogue, String baseUrl) {
        _application = application;
        _catalogue = catalogue;
        _baseUrl = baseUrl;
    }

    /**
     * @return the stats received so far, each one the JSON sent read into maps, oldest first.
     */
    synchronized List<Object> stats() {
        return new ArrayList<Object>(_stats);
    }

    /**
     * @return the notification subscriptions (token, titles, channels), by device.
     */
    synchronized Map<String, Map<String, Object>> notifications() {
        return new HashMap<String, Map<String, Object>>(_notifications);
    }

    /**
     * @return the issue a download key was given for, null for an unknown key.
     */
    synchronized String issueOfDownloadKey(String key) {
        return _downloadKeys.get(key);
    }

    /**
     * Answers one request: its parameters, with "pattern", "service", "uid" and "token".
     */
    synchronized Answer handle(Map<String, Object> p) {
        String pattern = str(p, "pattern");
        String service = str(p, "service");
        if ("hello".equals(pattern)) {
            return hello(p);
        }
        Session session = _sessions.get(str(p, "token"));
        if (session == null) {
            return error(NO_SESSION, "No session for this token.");
        }
        Owner owner = owner(session);
        String request = pattern + (service != null ? "/" + service : "");
        switch (request) {
            case "getSetupData":
                return ok(map("user", map("isTester", isTester(session.account), "metadata", metadataOf(session.account)),
                        "applicationSettings", applicationSettings()));
            case "account/create":
                return createAccount(p);
            case "account/lookup":
                return account(p) != null ? ok(map()) : error(USER_NOT_FOUND, "No such account.");
            case "account/link":
                return link(session, p);
            case "account/unlink":
                return unlink(session, p);
            case "account/getMetadata":
                return session.account != null ? ok(map("data", session.account.metadata))
                        : error(USER_NOT_FOUND, "The device is linked to no account.");
            case "account/clean":
                owner.acquired.clear();
                owner.library.clear();
                owner.subscriptions.clear();
                return ok(map());
            case "notification/subscribe":
                return subscribeNotifications(session, p);
            case "notification/update_channel":
                return updateNotificationChannels(session, p);
            case "notification/unsubscribe":
                return _notifications.remove(session.uid) != null ? ok(map())
                        : error(ACTION_FAILED, "The device is not subscribed.");
            case "category/getAll":
                return ok(map("categories", categories(allCategoryIds())));
            case "category/getContent":
                return categoryContent(owner, p);
            case "title/getAll":
                return ok(map("titles", titles()));
            case "title/getAllCurrentSubscriptions":
                return ok(map("products", subscribedProducts(owner, str(p, "titleId"))));
            case "title/subscribe":
                return subscribe(session, owner, p);
            case "purchase/getUserSubscriptions":
                return ok(map("products", subscribedProducts(owner, null)));
            case "purchase/restore":
                return restore(session, owner, p);
            case "voucher/redeem":
                return redeemVoucher(owner, p);
            case "featuredItems/get":
                return ok(map("entries", featuredItems(str(p, "key"), str(p, "forcedLocale"))));
            case "storeModel/get":
                return storeModel(str(p, "key"), str(p, "locale"));
            case "addStats/data":
                return addStats(p);
            default:
                if ("issue".equals(pattern)) {
                    return handleIssue(service, session, owner, p);
                }
                return error(BAD_PARAMETER, "Unknown request " + request + ".");
        }
    }

    private Answer handleIssue(String service, Session session, Owner owner, Map<String, Object> p) {
        switch (String.valueOf(service)) {
            case "getAll":
                return issuesOfTitle(owner, p);
            case "getByIds":
                List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
                for (String id : str(p, "issueIds", "").split(";")) {
                    if (_catalogue.issues.containsKey(id)) {
                        issues.add(issueEntry(_catalogue.issues.get(id), owner));
                    }
                }
                return ok(map("issues", issues));
            case "getWithSimpleQuery":
                return simpleQuery(owner, p);
            case "search":
                return ok(map("issues", search(owner, str(p, "tokens", ""))));
            case "getAllAcquired":
                return page(owner, owner.acquired, p);
            case "getUserLibrary":
                return page(owner, owner.library, p);
            case "addInUserLibrary":
                return changeLibrary(owner, p, true);
            case "removeFromUserLibrary":
                return changeLibrary(owner, p, false);
            case "add":
                return addIssue(session, owner, p);
            case "selectIssue":
                return selectIssue(owner, p);
            case "getSource":
                return source(owner, str(p, "issueId"));
            case "getIssueAndSource":
                return issueAndSource(owner, _catalogue.issues.get(str(p, "issueId")), "source");
            case "getIssueAndSourceForTitle":
                return issueAndSource(owner, lastIssueOfTitle(str(p, "titleId")), "sources");
            default:
                return error(BAD_PARAMETER, "Unknown request issue/" + service + ".");
        }
    }

    // Sessions and accounts

    private Answer hello(Map<String, Object> p) {
        String uid = str(p, "uid");
        if (uid == null || uid.isEmpty()) {
            return error(MISSING_FIELDS, "No device id.");
        }
        Account account = null;
        if (str(p, "email") != null) {
            account = account(p);
            if (account == null || !passwordMatches(account, p)) {
                return error(BAD_LOGIN, "Wrong login or password.");
            }
        }
        String token = openSession(uid, account);
        return ok(map("applicationBundleId", _application.bundleId, "tester", isTester(account), "token", token,
                "metadata", metadataOf(account), "applicationSettings", applicationSettings()));
    }

    private String openSession(String uid, Account account) {
        Session session = new Session();
        session.uid = uid;
        session.account = account;
        String token = UUID.randomUUID().toString();
        _sessions.put(token, session);
        return token;
    }

    private Answer createAccount(Map<String, Object> p) {
        String email = str(p, "email");
        String type = str(p, "connectionType", AVEPUBLISHING);
        if (email == null || email.isEmpty() || (AVEPUBLISHING.equals(type) && str(p, "password", "").isEmpty())) {
            return error(MISSING_FIELDS, "A mail and a password are needed.");
        }
        if (account(p) != null) {
            return error(LOGIN_ALREADY_USED, "This mail is already used.");
        }
        Account account = new Account();
        account.email = email;
        account.type = type;
        account.password = str(p, "password", "");
        account.metadata = p.get("metadatas") != null ? _gson.toJson(p.get("metadatas")) : "";
        _accounts.put(accountKey(type, email), account);
        return ok(map());
    }

    private Answer link(Session session, Map<String, Object> p) {
        Account account = account(p);
        if (account == null) {
            return error(USER_NOT_FOUND, "No such account.");
        }
        if (!passwordMatches(account, p)) {
            return error(INVALID_PASSWORD, "Wrong password.");
        }
        session.account = account;
        return ok(map("metadata", account.metadata));
    }

    private Answer unlink(Session session, Map<String, Object> p) {
        if (session.account == null) {
            return error(USER_NOT_FOUND, "The device is linked to no account.");
        }
        if (account(p) != session.account) {
            return error(INVALID_LOGIN, "The device is linked to another account.");
        }
        if (!str(p, "password", "").isEmpty() && !passwordMatches(session.account, p)) {
            return error(INVALID_PASSWORD, "Wrong password.");
        }
        // the old token stays a session of the bare device, so requests already sent with it still
        // get their answers
        session.account = null;
        return ok(map("token", openSession(session.uid, null)));
    }

    private Account account(Map<String, Object> p) {
        return _accounts.get(accountKey(str(p, "connectionType", AVEPUBLISHING), str(p, "email")));
    }

    private static String accountKey(String type, String email) {
        return type + ":" + (email != null ? email.toLowerCase() : "");
    }

    private static boolean passwordMatches(Account account, Map<String, Object> p) {
        // accounts of another connection type (facebook) are checked by their provider, not here
        return !AVEPUBLISHING.equals(account.type) || account.password.equals(str(p, "password", ""));
    }

    private boolean isTester(Account account) {
        return account != null && _application.testers.contains(account.email);
    }

    private static String metadataOf(Account account) {
        return account != null ? account.metadata : null;
    }

    private Map<String, Object> applicationSettings() {
        String settings = _application.settings != null ? _gson.toJson(_application.settings) : "";
        return map("metadata", settings.replace("{base}", _baseUrl));
    }

    private Owner owner(Session session) {
        String key = session.account != null ? "account:" + accountKey(session.account.type, session.account.email)
                : "device:" + session.uid;
        Owner owner = _owners.get(key);
        if (owner == null) {
            owner = new Owner();
            _owners.put(key, owner);
        }
        return owner;
    }

    // Catalogue

    private List<Object> titles() {
        List<Object> titles = new ArrayList<Object>();
        for (Map<String, Object> title : _catalogue.titles) {
            List<Object> products = new ArrayList<Object>();
            for (Map<String, Object> product : _catalogue.products(title)) {
                products.add(map("product", product));
            }
            Map<String, Object> entry = new LinkedHashMap<String, Object>(title);
            entry.put("products", products);
            titles.add(map("title", entry));
        }
        return titles;
    }

    /** An issue as this owner sees it, in its {"issue": ...} entry. */
    private Map<String, Object> issueEntry(Map<String, Object> issue, Owner owner) {
        String id = (String) issue.get("id");
        Map<String, Object> entry = new LinkedHashMap<String, Object>(issue);
        entry.remove("updated");
        entry.put("free", Catalogue.isFree(issue));
        entry.put("acquired", owner.acquired.contains(id));
        entry.put("inLibrary", owner.library.contains(id));
        entry.put("acquirableViaSubscription", isSubscribedToTitle(owner, (String) issue.get("titleId")));
        List<Object> sources = new ArrayList<Object>();
        if (_catalogue.hasPackage(id)) {
            sources.add(sourceEntry(id, null));
        }
        if (_catalogue.hasPreview(id)) {
            sources.add(map("type", "PREVIEW", "kind", "DEFAULT", "applicationId", _application.bundleId,
                    "hash", _catalogue.previewHash(id), "source", _baseUrl + KioskServer.PREVIEW_PATH.substring(1) + id + ".zip"));
        }
        entry.put("sources", sources);
        return map("issue", entry);
    }

    private Map<String, Object> sourceEntry(String issueId, String url) {
        Map<String, Object> source = map("type", "CONTENT", "kind", "DEFAULT", "applicationId", _application.bundleId,
                "hash", _catalogue.packageHash(issueId));
        if (url != null) {
            source.put("source", url);
        }
        return source;
    }

    /** The issues of a title, newest first. */
    private List<Map<String, Object>> issuesOf(String titleId) {
        List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> issue : _catalogue.issues.values()) {
            if (issue.get("titleId").equals(titleId)) {
                issues.add(issue);
            }
        }
        issues.sort((a, b) -> Double.compare(num(b, "publicationDate", 0), num(a, "publicationDate", 0)));
        return issues;
    }

    private Map<String, Object> lastIssueOfTitle(String titleId) {
        List<Map<String, Object>> issues = issuesOf(titleId);
        return issues.isEmpty() ? null : issues.get(0);
    }

    private static boolean hasAvailability(Map<String, Object> issue, int filter) {
        return filter == 0 || (int) num(issue, "availability", 1) == filter;
    }

    private Answer issuesOfTitle(Owner owner, Map<String, Object> p) {
        String titleId = str(p, "titleId");
        if (_catalogue.title(titleId) == null) {
            return error(NO_TITLE_FOUND, "No such title.");
        }
        double since = num(p, "timestamp", 0);
        int filter = (int) num(p, "filter", 0);
        List<Object> issues = new ArrayList<Object>();
        for (Map<String, Object> issue : issuesOf(titleId)) {
            if (num(issue, "updated", 0) >= since && hasAvailability(issue, filter)) {
                issues.add(issueEntry(issue, owner));
            }
        }
        return ok(map("issues", issues));
    }

    private Answer simpleQuery(Owner owner, Map<String, Object> p) {
        List<Map<String, Object>> queries = _gson.fromJson(str(p, "query", "[]"),
                new TypeToken<List<Map<String, Object>>>() {
                }.getType());
        List<Object> results = new ArrayList<Object>();
        for (Map<String, Object> query : queries) {
            String titleId = str(query, "titleIdentifier");
            String filter = str(query, "filter", "none");
            List<Object> issues = new ArrayList<Object>();
            int index = 0;
            int start = (int) num(query, "startIndex", 0);
            int limit = (int) num(query, "limit", 0);
            for (Map<String, Object> issue : issuesOf(titleId)) {
                boolean acquired = owner.acquired.contains(issue.get("id"));
                if (("acquired".equals(filter) && !acquired) || ("notAcquired".equals(filter) && acquired)) {
                    continue;
                }
                if (index++ >= start && (limit <= 0 || issues.size() < limit)) {
                    issues.add(issueEntry(issue, owner));
                }
            }
            results.add(map("titleIdentifier", titleId, "issues", issues));
        }
        return ok(map("issues", results));
    }

    private List<Object> search(Owner owner, String tokens) {
        List<String> words = new ArrayList<String>();
        for (String token : tokens.split(";")) {
            if (!token.trim().isEmpty()) {
                words.add(token.trim().toLowerCase());
            }
        }
        List<Object> issues = new ArrayList<Object>();
        for (Map<String, Object> issue : _catalogue.issues.values()) {
            String text = (str(issue, "name", "") + " " + str(issue, "description", "")).toLowerCase();
            boolean found = !words.isEmpty();
            for (String word : words) {
                found &= text.contains(word);
            }
            if (found) {
                issues.add(issueEntry(issue, owner));
            }
        }
        return issues;
    }

    private Answer page(Owner owner, Collection<String> issueIds, Map<String, Object> p) {
        int offset = (int) num(p, "offset", 0);
        int limit = (int) num(p, "limit", 0);
        List<Object> issues = new ArrayList<Object>();
        int index = 0;
        for (String id : issueIds) {
            if (index++ >= offset && (limit <= 0 || issues.size() < limit)) {
                issues.add(issueEntry(_catalogue.issues.get(id), owner));
            }
        }
        return ok(map("issues", issues, "total", issueIds.size(), "moreToLoad", offset + issues.size() < issueIds.size()));
    }

    private List<String> allCategoryIds() {
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> category : _catalogue.categories) {
            ids.add((String) category.get("id"));
        }
        return ids;
    }

    private List<Object> categories(List<?> ids) {
        List<Object> categories = new ArrayList<Object>();
        for (Map<String, Object> category : _catalogue.categories) {
            if (ids.contains(category.get("id"))) {
                categories.add(map("category", map("id", category.get("id"), "name", category.get("name"))));
            }
        }
        return categories;
    }

    @SuppressWarnings("unchecked")
    private Answer categoryContent(Owner owner, Map<String, Object> p) {
        Map<String, Object> category = null;
        for (Map<String, Object> c : _catalogue.categories) {
            if (c.get("id").equals(str(p, "categoryId"))) {
                category = c;
            }
        }
        if (category == null) {
            return error(BAD_PARAMETER, "No such category.");
        }
        int offset = (int) num(p, "offset", 0);
        int limit = (int) num(p, "limit", 0);
        int filter = (int) num(p, "filter", 0);
        List<Object> issues = new ArrayList<Object>();
        int index = 0;
        for (Object id : (List<Object>) category.get("issueIds")) {
            Map<String, Object> issue = _catalogue.issues.get(id);
            if (issue != null && hasAvailability(issue, filter) && index++ >= offset && (limit <= 0 || issues.size() < limit)) {
                issues.add(issueEntry(issue, owner));
            }
        }
        Object subCategories = Boolean.TRUE.equals(p.get("getCategories")) && category.get("categoryIds") != null
                ? categories((List<Object>) category.get("categoryIds")) : new ArrayList<Object>();
        return ok(map("content", map("categories", subCategories, "issues", issues)));
    }

    private List<Object> featuredItems(String key, String locale) {
        List<Object> entries = new ArrayList<Object>();
        List<Map<String, Object>> items = _catalogue.featuredItems.get(key);
        if (items != null) {
            for (Map<String, Object> item : items) {
                if (item.get("locale") == null || item.get("locale").equals(locale)) {
                    entries.add(item);
                }
            }
        }
        return entries;
    }

    private Answer storeModel(String key, String locale) {
        Map<String, Object> model = _catalogue.storeModels.get(key + "_" + locale);
        if (model == null) {
            model = _catalogue.storeModels.get(key);
        }
        return model != null ? ok(model) : error(ACTION_FAILED, "No store model for " + key + ".");
    }

    // Library and purchases

    @SuppressWarnings("unchecked")
    private Answer changeLibrary(Owner owner, Map<String, Object> p, boolean add) {
        List<Object> ids = p.get("issueIds") instanceof List ? (List<Object>) p.get("issueIds") : new ArrayList<Object>();
        for (Object id : ids) {
            if (!_catalogue.issues.containsKey(id)) {
                return error(ISSUE_NOT_FOUND, "No issue " + id + ".");
            }
            if (add && !owner.acquired.contains(id)) {
                return error(ISSUE_NOT_ACQUIRED, "The issue " + id + " is not acquired.");
            }
        }
        for (Object id : ids) {
            if (add) {
                owner.library.add((String) id);
            } else {
                owner.library.remove(id);
            }
        }
        return ok(map());
    }

    private void acquire(Owner owner, String issueId) {
        owner.acquired.add(issueId);
        owner.library.add(issueId);
    }

    private Answer addIssue(Session session, Owner owner, Map<String, Object> p) {
        Map<String, Object> issue = _catalogue.issues.get(str(p, "issueId"));
        if (issue == null) {
            return error(ISSUE_NOT_FOUND, "No such issue.");
        }
        String id = (String) issue.get("id");
        if (!Catalogue.isFree(issue) && !owner.acquired.contains(id)) {
            Map<String, Object> purchase = purchaseOfReceipt(str(p, "receipt", ""));
            if (purchase == null) {
                return error(ISSUE_NOT_ACQUIRED, "A paid issue needs a receipt.");
            }
            if (!issue.get("sku").equals(purchase.get("productId"))) {
                return error(NO_PRODUCT_FOUND, "The receipt is not for this issue.");
            }
            if (!useReceipt(session, purchase)) {
                return error(RECEIPT_ALREADY_USED, "The receipt has already been used.");
            }
        }
        acquire(owner, id);
        return ok(map());
    }

    private Answer selectIssue(Owner owner, Map<String, Object> p) {
        Map<String, Object> issue = _catalogue.issues.get(str(p, "issueId"));
        if (issue == null) {
            return error(ISSUE_NOT_FOUND, "No such issue.");
        }
        if (!Catalogue.isFree(issue) && !isSubscribedToTitle(owner, (String) issue.get("titleId"))) {
            return error(ISSUE_NOT_ACQUIRED, "No subscription gives this issue.");
        }
        acquire(owner, (String) issue.get("id"));
        return ok(map());
    }

    private Answer subscribe(Session session, Owner owner, Map<String, Object> p) {
        Map<String, Object> product = _catalogue.product(str(p, "productId", ""));
        if (product == null || !str(p, "titleId", "").equals(_catalogue.titleOfProduct(product))
                || !"subscription".equals(product.get("kind"))) {
            return error(NO_PRODUCT_FOUND, "No such subscription for this title.");
        }
        Map<String, Object> purchase = purchaseOfReceipt(str(p, "receipt", ""));
        if (purchase == null || !purchase.get("productId").equals(product.get("sku"))) {
            return error(NO_PRODUCT_FOUND, "The receipt is not for this subscription.");
        }
        if (!useReceipt(session, purchase)) {
            return error(RECEIPT_ALREADY_USED, "The receipt has already been used.");
        }
        owner.subscriptions.add((String) product.get("productId"));
        return ok(map());
    }

    private Answer restore(Session session, Owner owner, Map<String, Object> p) {
        Map<String, Object> purchase = purchaseOfReceipt(str(p, "receipt", ""));
        if (purchase == null) {
            return error(BAD_PARAMETER, "No receipt.");
        }
        String sku = str(purchase, "productId", "");
        Map<String, Object> issue = _catalogue.issueWithSku(sku);
        Map<String, Object> product = _catalogue.product(sku);
        if (issue == null && (product == null || !"subscription".equals(product.get("kind")))) {
            return error(NO_PRODUCT_FOUND, "The receipt is for no product of this application.");
        }
        if (!useReceipt(session, purchase)) {
            return error(RECEIPT_ALREADY_USED, "The receipt has been used by another user.");
        }
        if (issue != null) {
            acquire(owner, (String) issue.get("id"));
        } else {
            owner.subscriptions.add((String) product.get("productId"));
        }
        return ok(map());
    }

    private boolean isSubscribedToTitle(Owner owner, String titleId) {
        for (String productId : owner.subscriptions) {
            if (titleId.equals(_catalogue.titleOfProduct(_catalogue.product(productId)))) {
                return true;
            }
        }
        return false;
    }

    private List<Object> subscribedProducts(Owner owner, String titleId) {
        List<Object> products = new ArrayList<Object>();
        for (String productId : owner.subscriptions) {
            Map<String, Object> product = _catalogue.product(productId);
            if (titleId == null || titleId.equals(_catalogue.titleOfProduct(product))) {
                products.add(map("product", product));
            }
        }
        return products;
    }

    /**
     * @return the purchase a receipt holds ({"receipt": b64 of the store's purchase JSON,
     * "signature": ...}), null when it holds none or none of this application.
     */
    private Map<String, Object> purchaseOfReceipt(String receipt) {
        try {
            Map<String, Object> receiptMap = _gson.fromJson(receipt, new TypeToken<Map<String, Object>>() {
            }.getType());
            String data = new String(Base64.getDecoder().decode(str(receiptMap, "receipt", "")), StandardCharsets.UTF_8);
            Map<String, Object> purchase = _gson.fromJson(data, new TypeToken<Map<String, Object>>() {
            }.getType());
            boolean valid = purchase != null && _application.bundleId.equals(purchase.get("packageName"))
                    && str(purchase, "purchaseToken") != null && (int) num(purchase, "purchaseState", 0) == 0;
            return valid ? purchase : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Records the receipt for the session's owner.
     *
     * @return false when another owner has used it.
     */
    private boolean useReceipt(Session session, Map<String, Object> purchase) {
        String ownerKey = session.account != null ? accountKey(session.account.type, session.account.email) : session.uid;
        String user = _receiptOwners.get(str(purchase, "purchaseToken"));
        if (user != null && !user.equals(ownerKey)) {
            return false;
        }
        _receiptOwners.put(str(purchase, "purchaseToken"), ownerKey);
        return true;
    }

    @SuppressWarnings("unchecked")
    private Answer redeemVoucher(Owner owner, Map<String, Object> p) {
        String code = str(p, "code", "");
        Map<String, Object> voucher = null;
        for (Map<String, Object> v : _catalogue.vouchers) {
            if (v.get("code").equals(code.trim().toUpperCase())) {
                voucher = v;
            }
        }
        if (voucher == null) {
            return error(BAD_VOUCHER_CODE, "Unknown voucher code.");
        }
        if (owner.vouchers.contains(voucher.get("code"))) {
            return error(VOUCHER_ALREADY_USED, "This voucher has already been used.");
        }
        List<Object> granted = (List<Object>) voucher.get("issueIds");
        List<Object> chosen = granted;
        if (str(p, "data") != null) {
            Map<String, Object> data = _gson.fromJson(new String(Base64.getDecoder().decode(str(p, "data").replace(' ', '+')),
                    StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {
                    }.getType());
            if (data != null && data.get("issueIds") instanceof List) {
                chosen = (List<Object>) data.get("issueIds");
                if (!granted.containsAll(chosen)) {
                    return error(BAD_PARAMETER, "This voucher does not give these issues.");
                }
            }
        }
        owner.vouchers.add((String) voucher.get("code"));
        for (Object id : chosen) {
            acquire(owner, (String) id);
        }
        return ok(map());
    }

    // Content

    private Answer source(Owner owner, String issueId) {
        Map<String, Object> issue = _catalogue.issues.get(issueId);
        if (issue == null) {
            return error(ISSUE_NOT_FOUND, "No such issue.");
        }
        if (!Catalogue.isFree(issue) && !owner.acquired.contains(issueId)) {
            return error(ISSUE_NOT_ACQUIRED, "The issue is not acquired.");
        }
        if (!_catalogue.hasPackage(issueId)) {
            return error(NO_SOURCE_FOUND, "The issue has no content.");
        }
        String key = UUID.randomUUID().toString();
        _downloadKeys.put(key, issueId);
        Map<String, Object> source = sourceEntry(issueId, _baseUrl + KioskServer.PACKAGE_PATH.substring(1) + issueId
                + ".zip?key=" + key);
        return ok(source);
    }

    private Answer issueAndSource(Owner owner, Map<String, Object> issue, String sourceKey) {
        if (issue == null) {
            return error(ISSUE_NOT_FOUND, "No such issue.");
        }
        Answer source = source(owner, (String) issue.get("id"));
        if (source.status != OK) {
            return source;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> entry = (Map<String, Object>) issueEntry(issue, owner).get("issue");
        entry.put(sourceKey, source.data);
        return ok(map("issue", entry));
    }

    // Notifications and stats

    @SuppressWarnings("unchecked")
    private Answer subscribeNotifications(Session session, Map<String, Object> p) {
        if (str(p, "notificationToken", "").isEmpty()) {
            return error(MISSING_FIELDS, "No notification token.");
        }
        List<Object> titles = _gson.fromJson(str(p, "titles", "[]"), List.class);
        _notifications.put(session.uid, map("token", str(p, "notificationToken"), "titles", titles, "channels",
                new ArrayList<Object>()));
        return ok(map());
    }

    private Answer updateNotificationChannels(Session session, Map<String, Object> p) {
        Map<String, Object> subscription = _notifications.get(session.uid);
        if (subscription == null) {
            return error(ACTION_FAILED, "The device is not subscribed.");
        }
        subscription.put("channels", p.get("channels") != null ? p.get("channels") : new ArrayList<Object>());
        return ok(map());
    }

    private Answer addStats(Map<String, Object> p) {
        try {
            String data = new String(Base64.getDecoder().decode(str(p, "data", "").replace(' ', '+')), StandardCharsets.UTF_8);
            _stats.add(_gson.fromJson(data, Object.class));
        } catch (RuntimeException e) {
            return error(BAD_PARAMETER, "Unreadable stats.");
        }
        return ok(map("received", _stats.size()));
    }

    // Helpers

    private static Answer ok(Object data) {
        return new Answer(OK, "OK", data);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, message, null);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map != null ? map.get(key) : null;
        return value != null ? value.toString() : null;
    }

    static String str(Map<String, Object> map, String key, String defaultValue) {
        String value = str(map, key);
        return value != null ? value : defaultValue;
    }

    static double num(Map<String, Object> map, String key, double defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value != null ? Double.parseDouble(value.toString()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
