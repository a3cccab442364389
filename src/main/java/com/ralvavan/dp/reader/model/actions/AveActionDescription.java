/*
 * Base of every action: a serializable record of a type code fixed at construction, plus the
 * trigger, the three target fields and a stat tag, each with a setter. Subclasses pass their
 * constant to the constructor and add their own fields. The codes are plain ints, so nothing here
 * checks that a code is one of the listed constants or is used by only one class. Because actions
 * are Serializable, they can be stored with the descriptions that hold them.
 */
package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * An action a layout element runs when triggered (tap, end of a medium, scroll, arrival on a page).
 * The action controller dispatches on the type code. Its targets are, by priority, the content id
 * ("self" is the element that sent it), the group id, or the channel (-1 for none).
 * <p>
 * Subclasses carry the data of their action and set their code in their constructor; actions that
 * carry only their targets are built with {@link #AveActionDescription(int)} and one of the codes
 * below.
 */
public class AveActionDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Tells which event runs the action; a new action defaults to Click.
     */
    public enum TriggerType {
        Click, Scroll, FinishedMedia, FinishedGoToArticlePage
    }

    /**
     * The codes fall in two ranges, -1 down to -28 and 800 upward. Some values in the upper range,
     * such as 808, 811 and 826 to 830, have no constant here.
     */
    public static final int TYPE_GENERIC = -1;
    public static final int TYPE_MEDIA_GO_TO = -20;
    public static final int TYPE_GO_TO_MARKER = -21;
    public static final int TYPE_MAP_GO_TO_LOCATION = -22;
    public static final int TYPE_IGNORE = -23;
    public static final int TYPE_GO_TO_SUMMARY = -24;
    public static final int TYPE_QUIT_ALL = -25;
    public static final int TYPE_SET_TAP_ACTIONS = -26;
    public static final int TYPE_SET_IMAGE_FILE_SOURCE = -27;
    public static final int TYPE_BIND_SUBLAYOUT = -28;
    public static final int TYPE_GO_TO_WEB = 800;
    public static final int TYPE_GO_TO_ARTICLE = 801;
    public static final int TYPE_CHANGE_CONTENT_INDEX = 802;
    public static final int TYPE_FULLSCREEN = 803;
    public static final int TYPE_HIDE_ELEMENT = 804;
    public static final int TYPE_SHOW_POPUP = 805;
    public static final int TYPE_PLAY_PLAYLIST = 806;
    public static final int TYPE_STOP_AMBIENT = 807;
    public static final int TYPE_SIMPLE_DRAW = 809;
    public static final int TYPE_READ_MODAL_AVE = 810;
    public static final int TYPE_START_GAME = 812;
    public static final int TYPE_MEDIA_PAUSE = 813;
    public static final int TYPE_MEDIA_START = 814;
    public static final int TYPE_MEDIA_STOP = 815;
    public static final int TYPE_QUIT = 816;
    public static final int TYPE_SEND_MAIL = 817;
    public static final int TYPE_ANIMATION_START = 818;
    public static final int TYPE_ANIMATION_STOP = 819;
    public static final int TYPE_GO_TO_ANCHOR = 820;
    public static final int TYPE_BROADCAST_NOTIFICATION = 821;
    public static final int TYPE_SOUND_RECORD_START = 822;
    public static final int TYPE_SOUND_RECORD_STOP = 823;
    public static final int TYPE_SOUND_RECORD_DISCARD = 824;
    public static final int TYPE_START_GALLERY = 825;
    public static final int TYPE_CLOSE_READER = 831;
    public static final int TYPE_PHOTO_CAPTURE = 832;
    public static final int TYPE_TOGGLE_SIDE_TOOLBAR = 833;
    public static final int TYPE_GO_TO_LOCATION = 834;

    /**
     * Final, so the code chosen by the subclass constructor never changes, and dispatch on it
     * stays the same for the action's lifetime.
     */
    private final int type;
    private TriggerType triggerType = TriggerType.Click;
    /**
     * The three targets start null, null and -1 and are set independently, so more than one may be
     * set at once.
     */
    private String contentID;
    private String groupID;
    private int channel = -1;
    /**
     * Null unless setStatTag runs.
     */
    private String statTag;

    public AveActionDescription(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public String getContentID() {
        return contentID;
    }

    /**
     * It is spelled setContentId while the getter is getContentID; both use the same field.
     */
    public void setContentId(String contentID) {
        this.contentID = contentID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getStatTag() {
        return statTag;
    }

    public void setStatTag(String statTag) {
        this.statTag = statTag;
    }

    @Override
    public String toString() {
        // For example "AveActionGoToWeb(800)". AveGenAction overrides this to print its action
        // name instead of its code.
        return getClass().getSimpleName() + "(" + type + ")";
    }
}
