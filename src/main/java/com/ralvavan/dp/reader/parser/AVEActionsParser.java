/*
 * Turns action XML into AveActionDescription objects while acting as a SAX NodeHandler. startTag
 * opens an action at the first action tag met outside one: it notes the tag's depth, copies its
 * attributes, and from then on the overridden SAX callbacks also record the action's raw XML.
 * Deeper tags supply actionData attributes, inner actions through a child AVEActionsParser, or
 * element content through a LayoutElementParser, and the child results come back in childParsed.
 * At the action's own depth, endTag builds the object in createAction, sets its targets, channel,
 * trigger and stat tag, appends it to aveActions and clears the per-action state so the next
 * sibling action can start.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.parser.layoutelements.LayoutElementParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the &lt;action&gt; tags of what it is given (a list of actions, or one), wherever they
 * are. An action is
 * <pre>
 * &lt;action name="…" targetId="self|element id" groupId="…" channel="…" trigger="Click" statTag="…"&gt;
 *     &lt;actionData … /&gt;
 * &lt;/action&gt;
 * </pre>
 * Its targets are targetId, else groupId, else channel; trigger is a TriggerType (Click when
 * missing). Its name gives its kind, and &lt;actionData&gt; holds its data as attributes named as
 * the action's getters: a popup's content is the element tag inside &lt;actionData&gt;, the
 * actions of setTapActions are the &lt;action&gt; tags inside it. A name that isn't one of the
 * reader's actions gives a generic action (with typeId and actionKey attributes) for its target
 * element, which gets the action's whole XML.
 */
public class AVEActionsParser extends NodeHandler {

    /**
     * Names whose action is a plain AveActionDescription of the mapped type id, with no subclass
     * of its own; createAction checks this map before ACTIONS.
     */
    private static final Map<String, Integer> TARGET_ONLY_ACTIONS = new HashMap<String, Integer>();
    /**
     * Names with their own action class, each with a branch in createAction. A name listed here
     * without a branch falls to the last else and becomes a bindSubLayout action. Names in neither
     * set become generic actions.
     */
    private static final Set<String> ACTIONS = new HashSet<String>(Arrays.asList("goToWeb", "goToArticle", "goToAnchor",
            "broadcastNotification", "showPopup", "sendMail", "simpleDraw", "readModalAVE", "quit", "startGallery", "startGame",
            "changeContentIndex", "hideElement", "photoCapture", "goToLocation", "goToMarker", "mapGoToLocation", "mediaGoTo",
            "setTapActions", "setImageFileSource", "bindSubLayout"));

    static {
        TARGET_ONLY_ACTIONS.put("goToSummary", AveActionDescription.TYPE_GO_TO_SUMMARY);
        TARGET_ONLY_ACTIONS.put("ignore", AveActionDescription.TYPE_IGNORE);
        TARGET_ONLY_ACTIONS.put("quitAll", AveActionDescription.TYPE_QUIT_ALL);
        TARGET_ONLY_ACTIONS.put("fullscreen", AveActionDescription.TYPE_FULLSCREEN);
        TARGET_ONLY_ACTIONS.put("playPlaylist", AveActionDescription.TYPE_PLAY_PLAYLIST);
        TARGET_ONLY_ACTIONS.put("stopAmbient", AveActionDescription.TYPE_STOP_AMBIENT);
        TARGET_ONLY_ACTIONS.put("mediaPause", AveActionDescription.TYPE_MEDIA_PAUSE);
        TARGET_ONLY_ACTIONS.put("mediaStart", AveActionDescription.TYPE_MEDIA_START);
        TARGET_ONLY_ACTIONS.put("mediaStop", AveActionDescription.TYPE_MEDIA_STOP);
        TARGET_ONLY_ACTIONS.put("animationStart", AveActionDescription.TYPE_ANIMATION_START);
        TARGET_ONLY_ACTIONS.put("animationStop", AveActionDescription.TYPE_ANIMATION_STOP);
        TARGET_ONLY_ACTIONS.put("soundRecordStart", AveActionDescription.TYPE_SOUND_RECORD_START);
        TARGET_ONLY_ACTIONS.put("soundRecordStop", AveActionDescription.TYPE_SOUND_RECORD_STOP);
        TARGET_ONLY_ACTIONS.put("soundRecordDiscard", AveActionDescription.TYPE_SOUND_RECORD_DISCARD);
        TARGET_ONLY_ACTIONS.put("closeReader", AveActionDescription.TYPE_CLOSE_READER);
        TARGET_ONLY_ACTIONS.put("toggleSideToolbar", AveActionDescription.TYPE_TOGGLE_SIDE_TOOLBAR);
    }

    private final ModelValues values;
    private final Page page;
    private final List<AveActionDescription> aveActions = new ArrayList<AveActionDescription>();

    /**
     * Depth of the open action tag, or 0 when none is open; startTag and endTag use it to tell the
     * action's own tags from its children.
     */
    private int actionDepth;
    private String actionName;
    private Attributes actionAttributes;
    /**
     * Attributes of the action's actionData tag, empty until one is met, so data() returns null
     * for every name when there is none.
     */
    private Attributes dataAttributes;
    /**
     * Names read through data() for the current action, handed to values.setAll together with the
     * data attributes.
     */
    private final Set<String> usedData = new HashSet<String>();
    /**
     * Actions parsed from action tags inside actionData, in order; only setTapActions uses them.
     */
    private List<AveActionDescription> innerActions;
    /**
     * Last element parsed inside actionData; showPopup requires it.
     */
    private LayoutElementDescription content;
    /**
     * Raw XML of the open action, null outside one; the SAX overrides append to it only while it
     * exists.
     */
    private StringBuilder xml;

    /**
     * Reads actions outside the document parse (an element's own); their files are relative to
     * the document the reader has open.
     *
     * @param page the page the actions are on (their popups' page), or null
     */
    public AVEActionsParser(Page page) {
        this(ModelValues.forOpenDocument(), page);
    }

    public AVEActionsParser(ModelValues values, Page page) {
        this.values = values;
        this.page = page;
    }

    /**
     * @return the actions read, in document order.
     */
    public List<AveActionDescription> getAveActions() {
        return aveActions;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // xml is still null when the action's own start tag arrives here, so startTag appends that
        // tag itself.
        if (xml != null) {
            appendStartTag(localName, attributes);
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Appended before the event is passed on, so the action's closing tag is already recorded
        // when endTag reads xml.
        if (xml != null) {
            xml.append("</").append(localName).append('>');
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (xml != null) {
            // Text is escaped without quotes, since it is not inside an attribute.
            xml.append(escape(new String(ch, start, length), false));
        }
        super.characters(ch, start, length);
    }

    @Override
    protected void startTag(String localName, Attributes attributes, int depth) throws SAXException {
        // Outside an action only an action tag matters; wrapper tags such as a list are passed
        // over.
        if (actionDepth == 0) {
            if (localName.equals("action")) {
                actionDepth = depth;
                actionName = attributes.getValue("name");
                // Copied because a SAX parser may reuse the Attributes object after the callback
                // returns, and these attributes are read again at the end tag.
                actionAttributes = new AttributesImpl(attributes);
                dataAttributes = new AttributesImpl();
                // Per-action state is reset here because the same parser reads every action of a
                // list in turn.
                usedData.clear();
                innerActions = new ArrayList<AveActionDescription>();
                content = null;
                xml = new StringBuilder();
                appendStartTag(localName, attributes);
                if (actionName == null) {
                    throw new SAXException("An action has no name");
                }
            }
            return;
        }
        // Tags inside a generic action are only recorded into xml and never checked, so any nested
        // content is accepted.
        boolean known = ACTIONS.contains(actionName) || TARGET_ONLY_ACTIONS.containsKey(actionName);
        if (!known) {
            // A generic action's content is its target's business.
            return;
        }
        // Asked for every tag; only a non-null result lets a grandchild tag be read as element
        // content.
        ModelObjectParser contentParser = LayoutElementParser.create(localName, values, page);
        // For an action at depth 3, actionData must sit at 4, and an inner action or an element at
        // 5. Since any other depth-4 tag throws, the tags at 5 are always inside actionData. A
        // second actionData replaces the earlier data attributes.
        if (depth == actionDepth + 1 && localName.equals("actionData")) {
            dataAttributes = new AttributesImpl(attributes);
        } else if (depth == actionDepth + 2 && localName.equals("action")) {
            // The child parser shares values and page, so inner actions resolve files and popups
            // the same way.
            delegate(new AVEActionsParser(values, page), attributes);
        } else if (depth == actionDepth + 2 && contentParser != null) {
            delegate(contentParser, attributes);
        } else {
            throw new SAXException("Unexpected tag " + localName + " in action " + actionName);
        }
    }

    @Override
    protected void childParsed(String localName, DefaultHandler handler) throws SAXException {
        // Inner action parsers add all their actions in order; any other child is the content
        // element, and a later one replaces an earlier one.
        if (handler instanceof AVEActionsParser) {
            innerActions.addAll(((AVEActionsParser) handler).getAveActions());
        } else {
            content = (LayoutElementDescription) ((ModelObjectParser) handler).getResult();
        }
    }

    @Override
    protected void endTag(String localName, String text, int depth) throws SAXException {
        // Only the action's own end tag builds it; end tags of its children arrive at deeper
        // depths and are ignored.
        if (actionDepth != 0 && depth == actionDepth) {
            AveActionDescription action = createAction();
            action.setContentId(actionAttributes.getValue("targetId"));
            action.setGroupID(actionAttributes.getValue("groupId"));
            if (actionAttributes.getValue("channel") != null) {
                // The channel is trimmed and parsed as an int; text such as "two" throws
                // NumberFormatException rather than SAXException.
                action.setChannel(Integer.parseInt(actionAttributes.getValue("channel").trim()));
            }
            if (actionAttributes.getValue("trigger") != null) {
                // The trigger must be the exact name of a TriggerType constant; an unknown one
                // throws IllegalArgumentException, and the trigger is left unset when the
                // attribute is absent.
                action.setTriggerType(AveActionDescription.TriggerType.valueOf(actionAttributes.getValue("trigger")));
            }
            action.setStatTag(actionAttributes.getValue("statTag"));
            aveActions.add(action);
            // Resetting the depth lets the next sibling action start; nulling xml stops recording
            // between actions.
            actionDepth = 0;
            xml = null;
        }
    }

    private AveActionDescription createAction() throws SAXException {
        AveActionDescription action;
        // Order matters: target-only names come first, then anything outside ACTIONS becomes
        // generic, then there is one branch per ACTIONS name.
        Integer targetOnlyType = TARGET_ONLY_ACTIONS.get(actionName);
        if (targetOnlyType != null) {
            action = new AveActionDescription(targetOnlyType);
        } else if (!ACTIONS.contains(actionName)) {
            // Returns early, so a generic action skips setAll and the attribute check below; that
            // is how typeId and actionKey are allowed on it and why its actionData goes unread.
            AveGenAction genAction = new AveGenAction(actionName);
            genAction.setTypeId(actionAttributes.getValue("typeId"));
            genAction.setActionKey(actionAttributes.getValue("actionKey"));
            genAction.setActionXml(xml.toString());
            return genAction;
        } else if (actionName.equals("goToWeb")) {
            AveActionGoToWeb goToWeb = new AveActionGoToWeb(data("url"), Constants.parseBoolean(data("externMode")));
            String warningTitle = data("warningTitle");
            String warningMessage = data("warningMessage");
            String validLabel = data("validLabel");
            String cancelLabel = data("cancelLabel");
            // The warning is set only when at least one of its four texts is given; the missing
            // ones are passed as null.
            if (warningTitle != null || warningMessage != null || validLabel != null || cancelLabel != null) {
                goToWeb.setWarning(warningTitle, warningMessage, validLabel, cancelLabel);
            }
            action = goToWeb;
        } else if (actionName.equals("goToArticle")) {
            action = new AveActionGoToArticle();
        } else if (actionName.equals("goToAnchor")) {
            action = new AveActionGoToAnchor(data("anchorName"));
        } else if (actionName.equals("broadcastNotification")) {
            action = new AveActionBroadcastNotification(data("notificationName"), data("parameter"));
        } else if (actionName.equals("showPopup")) {
            // The content comes from childParsed; a popup without an element inside actionData
            // fails the parse.
            if (content == null) {
                throw new SAXException("A popup action has no content");
            }
            action = new AveActionShowPopup(content, Constants.parseInt(data("popupType")));
        } else if (actionName.equals("sendMail")) {
            action = new AveActionSendMail(data("subject"), data("body"));
        } else if (actionName.equals("simpleDraw")) {
            action = new AveActionSimpleDraw(fileSource(data("overlay")), fileSource(data("model")));
        } else if (actionName.equals("readModalAVE")) {
            AveActionReadModalAVE readModal = new AveActionReadModalAVE(fileSource(data("fileSource")));
            String locationType = data("readerLocationType");
            String location = data("readerLocation");
            // The location type is passed as text, possibly null, and only when a location is
            // given.
            if (location != null) {
                readModal.setReaderLocation(locationType, location);
            }
            action = readModal;
        } else if (actionName.equals("quit")) {
            action = new AveActionQuit(Constants.parseBoolean(data("exitAll")));
        } else if (actionName.equals("startGallery")) {
            action = new AveActionStartGallery(Constants.parseInt(data("mode")), Constants.parseInt(data("imageStarter")));
        } else if (actionName.equals("startGame")) {
            // Gets the action's whole recorded XML instead of single data values.
            action = new AveActionStartGame(xml.toString());
        } else if (actionName.equals("changeContentIndex")) {
            action = new AveActionChangeContentIndex();
        } else if (actionName.equals("hideElement")) {
            String fadeDuration = data("fadeDuration");
            // fadeDuration defaults to 0 when absent; non-numeric text throws
            // NumberFormatException.
            action = new AveActionHideElement(Constants.parseInt(data("hidden")),
                    fadeDuration != null ? Double.parseDouble(fadeDuration) : 0, Constants.parseBoolean(data("persistent")));
        } else if (actionName.equals("photoCapture")) {
            action = new AveActionPhotoCapture();
        } else if (actionName.equals("goToLocation")) {
            action = new AveActionGoToLocation(Constants.parseInt(data("locationType")), data("location"));
        } else if (actionName.equals("goToMarker")) {
            action = new AveActionGoToMarker();
        } else if (actionName.equals("mapGoToLocation")) {
            action = new AveActionMapGoToLocation();
        } else if (actionName.equals("mediaGoTo")) {
            action = new AveActionMediaGoTo();
        } else if (actionName.equals("setTapActions")) {
            AveActionSetTapActions setTapActions = new AveActionSetTapActions();
            setTapActions.getTapActions().addAll(innerActions);
            action = setTapActions;
        } else if (actionName.equals("setImageFileSource")) {
            action = new AveActionSetImageFileSource();
        } else {
            // Only bindSubLayout reaches this else, as every other ACTIONS name has a branch
            // above.
            action = new AveActionBindSubLayout();
        }
        // The remaining data attributes go to the action through values.setAll, together with the
        // names data() has already consumed.
        values.setAll(action, dataAttributes, usedData);
        // Action-level attributes are checked strictly: anything beyond the six handled names, for
        // example typeId on a goToWeb, fails the parse.
        for (int i = 0; i < actionAttributes.getLength(); i++) {
            String name = actionAttributes.getLocalName(i);
            if (!Arrays.asList("name", "targetId", "groupId", "channel", "trigger", "statTag").contains(name)) {
                throw new SAXException("Unknown attribute " + name + " of action " + actionName);
            }
        }
        return action;
    }

    private String data(String name) {
        // Records the name even when the attribute is absent, so it counts as consumed either way.
        usedData.add(name);
        return dataAttributes.getValue(name);
    }

    private FileSource fileSource(String path) {
        // A missing path gives a null source instead of calling values.fileSource.
        return path != null ? values.fileSource(path) : null;
    }

    private void appendStartTag(String localName, Attributes attributes) {
        xml.append('<').append(localName);
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are written by local name, with their values escaped for double quotes.
            xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(escape(attributes.getValue(i), true)).append('"');
        }
        xml.append('>');
    }

    private static String escape(String text, boolean attribute) {
        // The & is replaced first; if it came last, the entity made from the < in "a<b" would have
        // its own & escaped again.
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }
}
