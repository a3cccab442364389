/*
 * Describes one element placed on a page and feeds the page's load tracking. Page.addLayoutElement
 * sets the parent page and listens to the element's status. getStatus creates that status on first
 * use through createStatus, so subclasses choose its type. The original page size and the reader
 * settings fall back to the parent page when unset, and the settings reach the document from
 * there. Actions are kept in one list per trigger type and are added one at a time through
 * addAveAction.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What a page says of one of its elements: its id, groups and channel, its frame relative to the
 * page (0..1 of the page size), its animation, flags, and its actions per trigger. Each kind of
 * element has its own subclass.
 */
public class LayoutElementDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String typeID;
    private List<String> groupsIDs = new ArrayList<String>();
    /**
     * -1 until the document gives a channel.
     */
    private int channel = -1;
    /**
     * Set only together with originalPageSize, through setRelativeFrame, because the 0..1 values
     * only place the element once the page size they were measured on is known.
     */
    private Constants.Rect relativeFrame;
    private Constants.Size originalPageSize;
    private AnimationDescription animationDescription;
    private boolean hidden;
    private boolean persistent;
    private boolean userInteractionEnable = true;
    private int backgroundColor;
    private String statTag;
    /**
     * An EnumMap keeps the triggers in their declaration order, which sets the order of
     * getAllAveActions. It refuses null keys, so an action's trigger type must not be null when it
     * is added.
     */
    private Map<AveActionDescription.TriggerType, List<AveActionDescription>> aveActions = new EnumMap<AveActionDescription.TriggerType, List<AveActionDescription>>(
            AveActionDescription.TriggerType.class);
    /**
     * Set by Page when the element is added, as a layout or as a background element; until then
     * the fallbacks below return the element's own values.
     */
    private Page parentPage;
    private ReaderSettings readerSettings;
    /**
     * Created on the first getStatus rather than at construction, so that a subclass's
     * createStatus is the one used.
     */
    private Status status;
    private LayoutElementState injectedState;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /**
     * @return the element's kind as the document names it, e.g. "com.ralvavan.quizz2" for a web
     * view holding a quiz.
     */
    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    /**
     * The live list: callers add group ids to it directly.
     */
    public List<String> getGroupsIDs() {
        return groupsIDs;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public Constants.Rect getRelativeFrame() {
        return relativeFrame;
    }

    /**
     * @return the size of the page the relative frame was given for: the one set with the frame,
     * else the parent page's.
     */
    public Constants.Size getOriginalPageSize() {
        // A size given with the frame wins even when a page is set; a frame given with a null size
        // on a 768×1024 page reports 768×1024.
        if (originalPageSize == null && parentPage != null) {
            return parentPage.getSize();
        }
        return originalPageSize;
    }

    public void setRelativeFrame(Constants.Rect relativeFrame, Constants.Size originalPageSize) {
        this.relativeFrame = relativeFrame;
        this.originalPageSize = originalPageSize;
    }

    public AnimationDescription getAnimationDescription() {
        return animationDescription;
    }

    public void setAnimationDescription(AnimationDescription animationDescription) {
        this.animationDescription = animationDescription;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isUserInteractionEnable() {
        return userInteractionEnable;
    }

    public void setUserInteractionEnable(boolean userInteractionEnable) {
        this.userInteractionEnable = userInteractionEnable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getStatTag() {
        return statTag;
    }

    public void setStatTag(String statTag) {
        this.statTag = statTag;
    }

    /**
     * @return the actions run on this trigger, an empty list when there are none.
     */
    public List<AveActionDescription> getAveActions(AveActionDescription.TriggerType triggerType) {
        List<AveActionDescription> actions = aveActions.get(triggerType);
        // The empty list is new and never stored, so adding to it registers nothing; use
        // addAveAction instead.
        return actions != null ? actions : new ArrayList<AveActionDescription>();
    }

    /**
     * @return the actions of every trigger, trigger by trigger.
     */
    public List<AveActionDescription> getAllAveActions() {
        // Triggers come in enum order, and each trigger's actions in the order they were added;
        // the result is a fresh list on each call.
        List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
        for (List<AveActionDescription> triggerActions : aveActions.values()) {
            actions.addAll(triggerActions);
        }
        return actions;
    }

    /**
     * Adds an action, run on the action's trigger type.
     */
    public void addAveAction(AveActionDescription action) {
        // The first action of a trigger creates its list and later ones append, so duplicates are
        // kept, in order.
        List<AveActionDescription> actions = aveActions.get(action.getTriggerType());
        if (actions == null) {
            actions = new ArrayList<AveActionDescription>();
            aveActions.put(action.getTriggerType(), actions);
        }
        actions.add(action);
    }

    public Page getParentPage() {
        return parentPage;
    }

    public void setParentPage(Page parentPage) {
        this.parentPage = parentPage;
    }

    /**
     * @return the settings given to this element, else its page's.
     */
    public ReaderSettings getReaderSettings() {
        // Page.getReaderSettings in turn falls back to the document's, so an element with neither
        // its own settings nor its page's still gets the document's when the page sits in a
        // layout.
        if (readerSettings == null && parentPage != null) {
            return parentPage.getReaderSettings();
        }
        return readerSettings;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        this.readerSettings = readerSettings;
    }

    public Status getStatus() {
        // Created once and then kept, so listeners added to it, such as the page's, stay attached.
        if (status == null) {
            status = createStatus();
        }
        return status;
    }

    /**
     * @return the status object of this kind of element.
     */
    protected Status createStatus() {
        // Called once per element, by the first getStatus; subclasses override it to return their
        // own Status subclass.
        return new Status();
    }

    /**
     * Gives the element a state to restore when it next loads (a full-screen copy's, a nested
     * reader's); null once restored.
     */
    public void injectState(LayoutElementState state) {
        this.injectedState = state;
    }

    public LayoutElementState getInjectedState() {
        return injectedState;
    }
}
