/*
 * Stand-in for the publishing portal's catalogue: titles, issues, categories, vouchers, featured
 * items and store models read from data/catalogue.json, and each issue's package zipped from the
 * folder data/issues/<issue id> (its preview's from data/previews/<issue id>).
 */
package kioskserver;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Catalogue {

    final List<Map<String, Object>> titles;
    final Map<String, Map<String, Object>> issues = new LinkedHashMap<String, Map<String, Object>>();
    final List<Map<String, Object>> categories;
    final List<Map<String, Object>> vouchers;
    final Map<String, List<Map<String, Object>>> featuredItems;
    final Map<String, Map<String, Object>> storeModels;

    private final File _issuesFolder;
    private final File _previewsFolder;

    @SuppressWarnings("unchecked")
    Catalogue(File dataFolder) throws IOException {
        Map<String, Object> data;
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "catalogue.json").toPath(), StandardCharsets.UTF_8)) {
            data = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(reader, new TypeToken<Map<String, Object>>() {
                    }.getType());
        }
        titles = (List<Map<String, Object>>) data.get("titles");
        for (Map<String, Object> issue : (List<Map<String, Object>>) data.get("issues")) {
            issues.put((String) issue.get("id"), issue);
        }
        categories = (List<Map<String, Object>>) data.get("categories");
        vouchers = (List<Map<String, Object>>) data.get("vouchers");
        featuredItems = (Map<String, List<Map<String, Object>>>) data.get("featuredItems");
        storeModels = (Map<String, Map<String, Object>>) data.get("storeModels");
        _issuesFolder = new File(dataFolder, "issues");
        _previewsFolder = new File(dataFolder, "previews");
    }

    Map<String, Object> title(String titleId) {
        for (Map<String, Object> title : titles) {
            if (title.get("id").equals(titleId)) {
                return title;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> products(Map<String, Object> title) {
        Object products = title.get("products");
        return products != null ? (List<Map<String, Object>>) products : new ArrayList<Map<String, Object>>();
    }

    /**
     * @return the title's products and the plans of its subscription families ("subscriptionProducts",
     * a list of {"product": ...})
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> productsAndPlans(Map<String, Object> title) {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> product : products(title)) {
            all.add(product);
            Object plans = product.get("subscriptionProducts");
            if (plans != null) {
                for (Map<String, Object> plan : (List<Map<String, Object>>) plans) {
                    all.add((Map<String, Object>) plan.get("product"));
                }
            }
        }
        return all;
    }

    /**
     * @return the product or plan with this id or SKU, among every title's, null when none.
     */
    Map<String, Object> product(String idOrSku) {
        for (Map<String, Object> title : titles) {
            for (Map<String, Object> product : productsAndPlans(title)) {
                if (idOrSku.equals(product.get("productId")) || idOrSku.equals(product.get("sku"))) {
                    return product;
                }
            }
        }
        return null;
    }

    String titleOfProduct(Map<String, Object> product) {
        for (Map<String, Object> title : titles) {
            if (productsAndPlans(title).contains(product)) {
                return (String) title.get("id");
            }
        }
        return null;
    }

    /**
     * @return the issue with this store SKU, null when none.
     */
    Map<String, Object> issueWithSku(String sku) {
        for (Map<String, Object> issue : issues.values()) {
            if (sku.equals(issue.get("sku"))) {
                return issue;
            }
        }
        return null;
    }

    static boolean isFree(Map<String, Object> issue) {
        Object sku = issue.get("sku");
        return sku == null || ((String) sku).isEmpty();
    }

    boolean hasPackage(String issueId) {
        return new File(_issuesFolder, issueId).isDirectory();
    }

    /**
     * @return whether the issue has a preview, the folder data/previews/<issue id>.
     */
    boolean hasPreview(String issueId) {
        return new File(_previewsFolder, issueId).isDirectory();
    }

    /**
     * @return the issue's folder zipped, its files in name order.
     */
    byte[] zipPackage(String issueId) throws IOException {
        return zip(new File(_issuesFolder, issueId));
    }

    byte[] zipPreview(String issueId) throws IOException {
        return zip(new File(_previewsFolder, issueId));
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files(folder)) {
                ZipEntry entry = new ZipEntry(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * @return the MD5 of the package's file names and contents: it changes when its data does; ""
     * when they can't be read.
     */
    String packageHash(String issueId) {
        return hash(new File(_issuesFolder, issueId));
    }

    String previewHash(String issueId) {
        return hash(new File(_previewsFolder, issueId));
    }

    private static String hash(File folder) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (File file : files(folder)) {
                md5.update(folder.toPath().relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8));
                md5.update(Files.readAllBytes(file.toPath()));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static List<File> files(File folder) {
        List<File> files = new ArrayList<File>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(files(child));
                } else {
                    files.add(child);
                }
            }
        }
        Collections.sort(files);
        return files;
    }
}
