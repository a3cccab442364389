/*
 * Fills one model object from a SAX element by reflection. At depth 1, create supplies the object
 * and ModelValues sets its attributes. At depth 2, each child tag is matched to a property, and at
 * depth 3 list items are read. Nested objects, elements, actions and pages are handed whole to
 * another handler through delegate. Their results come back in childParsed, which adds them to the
 * open list or the element's actions, or passes them to the open setter. Subclasses hook in
 * through create, take, startChild with childHandled, and handledChildParsed.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LayoutElementParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one model object from its tag: the tag's attributes are its properties (see
 * ModelValues), and a child tag named after one of its properties gives:
 * <ul>
 * <li>for a list (or a map of lists by key, the key in the child's "key" attribute): the items,
 * as the child's children (an action is an &lt;action&gt;, an element its kind's tag, a
 * sub-layout's page a &lt;page&gt;, any other object a tag of any name);</li>
 * <li>for an element or another object: that object, the child's attributes and children being
 * its own;</li>
 * <li>for a text: the child's text.</li>
 * </ul>
 */
public class ModelObjectParser extends NodeHandler {

    /**
     * Kinds of the depth-2 child tag now open, kept in childKind: none, a list whose depth-3 tags
     * are items, a text set at the end tag, an object handed to another parser, or a tag a
     * subclass read itself.
     */
    private static final int CHILD_NONE = 0;
    private static final int CHILD_LIST = 1;
    private static final int CHILD_TEXT = 2;
    private static final int CHILD_OBJECT = 3;
    private static final int CHILD_HANDLED = 4;

    protected final ModelValues values;
    protected final Page page;
    protected Object object;
    /**
     * Names setAll skips on the depth-1 tag: the constructor's names plus every name passed to
     * take, so take has to run before setAll, that is inside create.
     */
    private final Set<String> handledAttributes = new HashSet<String>();

    /**
     * Describe only the current depth-2 child; childSetter and childList keep stale values until
     * replaced, so they are read only under the matching childKind.
     */
    private int childKind;
    private Method childSetter;
    private List<Object> childList;
    private Type childItemType;

    /**
     * @param object the object to fill, or null when create builds it
     * @param page   the page the object is on (its elements' parent page), or null
     * @param handledAttributes attributes of the tag that are no properties of the object
     */
    public ModelObjectParser(Object object, ModelValues values, Page page, String... handledAttributes) {
        this.object = object;
        this.values = values;
        this.page = page;
        for (String attribute : handledAttributes) {
            this.handledAttributes.add(attribute);
        }
    }

    public Object getResult() {
        return object;
    }

    /**
     * Builds the object from its tag; the attributes read with take are no properties.
     */
    protected Object create(String localName, Attributes attributes) throws SAXException {
        // By default the object given to the constructor is used, so a parser built with null
        // needs create overridden, or setAll gets a null target.
        return object;
    }

    /**
     * @return the value of an attribute that isn't a property of the object.
     */
    protected String take(Attributes attributes, String name) {
        // Registering the name keeps setAll from treating it as a property, which would throw for
        // a name the object has no property for.
        handledAttributes.add(name);
        return attributes.getValue(name);
    }

    /**
     * Reads a child tag the generic rules don't.
     *
     * @return whether it was read
     */
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        return false;
    }

    /**
     * Marks the child tag being started as read by the subclass, which then gets its end in
     * endTag.
     */
    protected void childHandled() {
        childKind = CHILD_HANDLED;
    }

    @Override
    protected void startTag(String localName, Attributes attributes, int depth) throws SAXException {
        // create runs before setAll so that names read through take are already excluded.
        if (depth == 1) {
            object = create(localName, attributes);
            values.setAll(object, attributes, handledAttributes);
        } else if (depth == 2) {
            // Reset before the hook so a subclass calling childHandled is told apart from a tag
            // left to startProperty.
            childKind = CHILD_NONE;
            if (!startChild(localName, attributes)) {
                startProperty(localName, attributes);
            }
        } else if (depth == 3 && childKind == CHILD_LIST) {
            // Only list children open a third level here; delegated children never reach this
            // handler, and tags nested in a text or undelegated child end in the exception below.
            startItem(localName, attributes);
        } else {
            throw new SAXException("Unexpected tag " + localName + " in " + object.getClass().getSimpleName());
        }
    }

    @Override
    protected void endTag(String localName, String text, int depth) throws SAXException {
        if (depth == 2 && childKind == CHILD_TEXT) {
            // The text is set only at the end tag, once every character chunk is in, e.g.
            // <width>12</width> on an int setter passes 12.
            invoke(childSetter, values.convert(text, childSetter.getGenericParameterTypes()[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private void startProperty(String localName, Attributes attributes) throws SAXException {
        // An element's <action> child is checked before any setter lookup; its actions come back
        // in childParsed and go through addAveAction.
        if (localName.equals("action") && object instanceof LayoutElementDescription) {
            childKind = CHILD_OBJECT;
            delegate(new AVEActionsParser(values, page), attributes);
            return;
        }
        Method setter = ModelValues.findMethod(object.getClass(), "set" + localName, 1);
        // A one-argument setter wins unless it takes a List; list properties are filled in place
        // through their getter.
        if (setter != null && !List.class.isAssignableFrom(setter.getParameterTypes()[0])) {
            childSetter = setter;
            Class<?> type = setter.getParameterTypes()[0];
            // Value types are the child's text; anything else is a nested object, so the depth-2
            // tag itself is delegated and its attributes belong to the new object.
            if (ModelValues.isValueType(type)) {
                childKind = CHILD_TEXT;
            } else {
                childKind = CHILD_OBJECT;
                delegate(parserFor(type, localName), attributes);
            }
            return;
        }
        Method getter = ModelValues.findMethod(object.getClass(), "get" + localName, 0);
        if (getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
            childList = (List<Object>) invoke(getter);
            childItemType = ModelValues.itemType(getter.getGenericReturnType());
        } else if (getter != null && Map.class.isAssignableFrom(getter.getReturnType()) && attributes.getValue("key") != null) {
            childList = new ArrayList<Object>();
            ((Map<String, Object>) invoke(getter)).put(attributes.getValue("key"), childList);
            Type mapType = getter.getGenericReturnType();
            // The map's value type is a list type, so Map<String, List<Foo>> yields Foo; a raw map
            // yields Object.
            childItemType = ModelValues.itemType(mapType instanceof ParameterizedType ? ((ParameterizedType) mapType).getActualTypeArguments()[1] : Object.class);
        } else {
            throw new SAXException("No property " + localName + " in " + object.getClass().getSimpleName());
        }
        childKind = CHILD_LIST;
    }

    private void startItem(String localName, Attributes attributes) throws SAXException {
        Class<?> type = ModelValues.rawType(childItemType);
        if (AveActionDescription.class.isAssignableFrom(type)) {
            if (!localName.equals("action")) {
                throw new SAXException("Not an action: " + localName);
            }
            delegate(new AVEActionsParser(values, page), attributes);
        } else if (LayoutElementDescription.class.isAssignableFrom(type)) {
            NodeHandler parser = LayoutElementParser.create(localName, values, page);
            if (parser == null) {
                throw new SAXException("Unknown element kind " + localName);
            }
            delegate(parser, attributes);
        } else {
            delegate(parserFor(type, localName), attributes);
        }
    }

    /**
     * @return the parser of an object of that type, whose tag has that name.
     */
    private NodeHandler parserFor(Class<?> type, String localName) throws SAXException {
        // A Page gets a PageParser with no document, layout, spread or default size and this page
        // as parent, so its tag must be <page> with its own size.
        if (LayoutElementDescription.class.isAssignableFrom(type)) {
            NodeHandler parser = LayoutElementParser.create(type, values, page);
            if (parser == null) {
                throw new SAXException("No element kind for " + localName);
            }
            return parser;
        }
        if (Page.class.isAssignableFrom(type)) {
            return new PageParser(values, null, null, null, page, null);
        }
        return new ModelObjectParser(newObject(type), values, page);
    }

    /**
     * @return a new object of the type, built with no argument (or only its outer object, for an
     * inner class of the object being built).
     */
    private Object newObject(Class<?> type) throws SAXException {
        try {
            // A non-static inner class takes its enclosing instance as the hidden first
            // constructor argument; the object being built is passed.
            if (type.getEnclosingClass() != null && !Modifier.isStatic(type.getModifiers())) {
                Constructor<?> constructor = type.getDeclaredConstructor(type.getEnclosingClass());
                return constructor.newInstance(object);
            }
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SAXException("Can't build a " + type.getSimpleName(), e);
        }
    }

    /**
     * Called when a child element a subclass read in startChild, and handed to another handler,
     * has ended.
     */
    protected void handledChildParsed(String localName, DefaultHandler handler) throws SAXException {
    }

    @Override
    protected void childParsed(String localName, DefaultHandler handler) throws SAXException {
        // Children a subclass claimed go to its hook alone, skipping the generic storing below.
        if (childKind == CHILD_HANDLED) {
            handledChildParsed(localName, handler);
            return;
        }
        Collection<?> results;
        // An actions parser may give several results, the others one each; any other handler is
        // taken to be a PageParser.
        if (handler instanceof AVEActionsParser) {
            results = ((AVEActionsParser) handler).getAveActions();
        } else if (handler instanceof ModelObjectParser) {
            results = Collections.singletonList(((ModelObjectParser) handler).getResult());
        } else {
            results = Collections.singletonList(((PageParser) handler).getPage());
        }
        for (Object result : results) {
            // A list takes every result in order; otherwise an action on an element goes to
            // addAveAction, and anything else to the open setter.
            if (childKind == CHILD_LIST) {
                childList.add(result);
            } else if (object instanceof LayoutElementDescription && result instanceof AveActionDescription) {
                ((LayoutElementDescription) object).addAveAction((AveActionDescription) result);
            } else {
                invoke(childSetter, result);
            }
        }
    }

    private Object invoke(Method method, Object... arguments) throws SAXException {
        try {
            // Reflective failures, including an exception thrown by the target method, become
            // SAXException.
            return method.invoke(object, arguments);
        } catch (ReflectiveOperationException e) {
            throw new SAXException("Can't call " + method.getName(), e);
        }
    }
}
