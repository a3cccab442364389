/*
 * The base of the cache's SQL triggers: a subclass supplies a fixed name and its CREATE statement,
 * and the shared drop statement uses IF EXISTS, so it also runs when the trigger was never
 * created.
 */
package com.ralvavan.dp.kioskkit;

/**
 * An SQLite trigger that SuperDao.createOrUpdate(List, Trigger) creates for the time of a batch
 * of writes, and drops after it.
 */
abstract class Trigger {

    /**
     * The same name goes into both the create and the drop SQL, which is what lets the drop remove
     * what the create made.
     */
    private final String name;

    protected Trigger(String name) {
        this.name = name;
    }

    protected String getName() {
        return this.name;
    }

    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS " + this.name;
    }

    public abstract String getTriggerCreate();
}
