/*
 * Keeps one metadata map per document name in static maps that all instances share. The first
 * getInstance call for a name builds an instance whose ReaderPersistenceStore uses that name as
 * its directory. It fills the map with seven keys set to null, then copies in whatever that
 * store's metadata section holds. Later calls for the same name return the cached instance and
 * also make it the current one.
 */
package com.ralvavan.dp.reader.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentMetadata {

    private static DocumentMetadata current;

    private static Map<String, DocumentMetadata> instances =  new ConcurrentHashMap<String,DocumentMetadata>();
    private static Map<String, ReaderPersistenceStore>persistences =  new ConcurrentHashMap<String,ReaderPersistenceStore>();
    /**
     * All three maps are keyed by document name; an instance finds its map and its store here
     * rather than in fields.
     */
    private static Map<String, Map<String, String>> metadataByName = new ConcurrentHashMap<String, Map<String, String>>();

    private String name;

    private DocumentMetadata(String name) {
        this.name = name;
        ReaderPersistenceStore store = new ReaderPersistenceStore(null, name);
        persistences.put(name, store);

        Map<String, String> map = new LinkedHashMap<String, String>();

        metadataByName.put(name, map);

        // Must run after both puts above, since loadMetadata looks the map and the store up again
        // by name.
        loadMetadata();
    }



    public static DocumentMetadata getInstance(String name) {

        if (!instances.containsKey(name)) {
            instances.put(name, new DocumentMetadata(name));

        }

        current = instances.get(name);

        return current;
    }

    private void loadMetadata() {
        Map<String, String> map = metadataByName.get(name);
        ReaderPersistenceStore persistence = persistences.get(name);
        // Defaults go in first so that stored values replace the nulls; the LinkedHashMap keeps
        // the seven default keys first and puts extra stored keys after them.
        initDefaults();
        if (persistence != null) {
            Map<String,String> store = persistence.getSection("com.ralvavan.dp.reader.persistance.ReaderPersistance.metadata");
            if (store != null) {
                for (String strkey:store.keySet()) {
                    map.put(strkey, store.get(strkey));
                 }
            }

        }
    }

    private void initDefaults() {
        Map<String, String> map = metadataByName.get(name);

        map.put("Title", null);
        map.put("Author", null);
        map.put("Collection", null);
        map.put("Publisher", null);
        map.put("Description", null);
        map.put("Key", null);
        map.put("ZaveUrl", null);
    }


    public Map<String, String> getMetadata() {
        // Returns the shared live map, so a caller's changes are seen by later getMetadata calls
        // for the same name until clearAll.
        return metadataByName.get(name);
    }


    public static void clearAll () {
        // persistences and current are left as they are; a later getInstance for a name rebuilds
        // its map and replaces its store.
        metadataByName.clear();
        instances.clear();
    }



}
