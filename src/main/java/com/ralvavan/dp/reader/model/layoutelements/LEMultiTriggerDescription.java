/*
 * Keeps an ordered list of named boolean triggers and the actions they release. Each setter
 * compares the all-true state before and after the change, so the caller learns of the moment the
 * gate opens rather than its state. The values can be saved as a JSON array of booleans and
 * restored by position, which makes the order and length of the trigger list part of the saved
 * format.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An invisible gate of named triggers, set by generic actions; when they all turn true, it runs its
 * triggered actions. Persistent triggers keep their values.
 */
public class LEMultiTriggerDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private List<Trigger> triggers = new ArrayList<Trigger>();
    private List<AveActionDescription> triggeredAction = new ArrayList<AveActionDescription>();

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<AveActionDescription> getTriggeredAction() {
        return triggeredAction;
    }

    /**
     * A named switch with the value it starts with.
     */
    public static class Trigger implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final boolean initialValue;
        private boolean value;

        public Trigger(String name, boolean initialValue) {
            this.name = name;
            this.initialValue = initialValue;
            this.value = initialValue;
        }

        public String getName() {
            return name;
        }

        public boolean getValue() {
            return value;
        }
    }

    public void addTrigger(Trigger trigger) {
        triggers.add(trigger);
    }

    /**
     * Puts every trigger back to its initial value.
     */
    public void initTriggers() {
        for (Trigger trigger : triggers) {
            // The enclosing class writes Trigger's private field directly, which Java allows for
            // nested classes; Trigger itself has no setter, so values change only through these
            // methods.
            trigger.value = trigger.initialValue;
        }
    }

    /**
     * Puts back the values saved by getTriggersDataForPersistance; saved data that doesn't fit
     * (none, another count) gives the initial values.
     */
    public void initTriggersFromPersistance(String json) {
        // Resets first, so every early return and every mismatch leaves the initial values rather
        // than those of a previous session.
        initTriggers();
        if (json == null || json.length() == 0) {
            return;
        }
        try {
            JSONArray values = new JSONArray(json);
            // Values apply by position only: "[true,false]" restores two triggers, but with three
            // triggers the count differs and all three keep their initial values.
            if (values.length() == triggers.size()) {
                for (int i = 0; i < values.length(); i++) {
                    triggers.get(i).value = values.getBoolean(i);
                }
            }
        } catch (JSONException e) {
            // getBoolean throws on a non-boolean entry, possibly after earlier triggers were
            // already set, so this second reset undoes the partial restore.
            initTriggers();
        }
    }

    /**
     * @return the triggers' values, in order, as a JSON array.
     */
    public String getTriggersDataForPersistance() {
        JSONArray values = new JSONArray();
        for (Trigger trigger : triggers) {
            values.put(trigger.value);
        }
        return values.toString();
    }

    /**
     * Sets every trigger.
     *
     * @return whether this made all the triggers true (then the triggered actions are due).
     */
    public boolean setTriggersValue(boolean value) {
        boolean wasOn = isAllOn();
        for (Trigger trigger : triggers) {
            trigger.value = value;
        }
        // True only on the transition: with triggers [true,false], setting both true returns true,
        // and a second call returns false because wasOn is now true.
        return !wasOn && isAllOn();
    }

    /**
     * Sets the trigger at that index (an index out of the list changes nothing).
     *
     * @return whether this made all the triggers true.
     */
    public boolean setTriggerValue(int index, boolean value) {
        boolean wasOn = isAllOn();
        if (index >= 0 && index < triggers.size()) {
            triggers.get(index).value = value;
        }
        return !wasOn && isAllOn();
    }

    /**
     * Sets the trigger of that name (an unknown name changes nothing).
     *
     * @return whether this made all the triggers true.
     */
    public boolean setTriggerValue(String name, boolean value) {
        boolean wasOn = isAllOn();
        for (Trigger trigger : triggers) {
            // Every trigger with that name is set, not only the first.
            if (trigger.name.equals(name)) {
                trigger.value = value;
            }
        }
        return !wasOn && isAllOn();
    }

    private boolean isAllOn() {
        for (Trigger trigger : triggers) {
            if (!trigger.value) {
                return false;
            }
        }
        // An empty list counts as not all on, so a gate with no triggers never reports true.
        return !triggers.isEmpty();
    }
}
