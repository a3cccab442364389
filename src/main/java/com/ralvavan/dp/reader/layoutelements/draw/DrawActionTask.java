/*
 * Parses the action XML carried by an AveGenAction into at most one DrawAction for a draw layout
 * element. loadItems sets up a namespace-aware SAX parser and feeds the XML to an inner handler.
 * The handler maps the action element's name attribute to a DrawAction type and reads
 * type-specific actionData attributes. It passes any brush subtree to a BrushParser built from the
 * element's draw description. The returned list holds the action only when a type was set, and any
 * exception yields an empty list.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Color;

import com.ralvavan.dp.reader.layoutelements.ListLoadTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction.Type;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LEDrawParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEDrawParser.BrushParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.support.xml.io.Easing2;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DrawActionTask extends ListLoadTask {

	/**
	 * Draw element whose LEDrawDescription seeds each BrushParser the handler creates.
	 */
	private LEDraw layoutElement;
	
	@Override
	public Object doInBackground() {
		return loadItems();
	}
	
	/**
	 * The data passed to ListLoadTask is later cast to AveGenAction in loadItems, so it has to be
	 * one.
	 */
	public DrawActionTask(LEDraw layoutElement, AveGenAction data) {
		super(data);
		this.layoutElement = layoutElement;
	}
	
	@Override
	public List<DrawAction> loadItems() {
		// Holds zero or one action; it stays empty on any exception or when no known action name
		// was seen.
		List<DrawAction> res = new ArrayList<DrawAction>();

		try {
			// The handlers read localName, which a parser fills only when namespace aware.
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final SAXParser saxParser = factory.newSAXParser();
			final ActionXmlHandler dpXmlHandler = new ActionXmlHandler();
			saxParser.parse(Easing2.toInputSource(((AveGenAction) _data).getActionXml()),
					dpXmlHandler);
			final DrawAction action = dpXmlHandler.getAction();
			// An action whose type is still null is dropped rather than returned.
			if (action != null && action.getType() != null) {
				res.add(action);
			}
		} catch (final Exception e) {
			// Parser setup errors, malformed XML and handler failures such as a non-numeric index
			// all end here, so the caller just gets the empty list.
			e.printStackTrace();
		}

		return res;
	}
	
	/**
	 * One DrawAction is accumulated over the whole document, so a later action element overwrites
	 * the type set by an earlier one.
	 */
	class ActionXmlHandler extends DefaultHandler {

		private DrawAction action = new DrawAction();
		/**
		 * Non-null only between a brush start tag and its end tag; while set, nested events go to
		 * it instead of this handler.
		 */
		private BrushParser brushParser = null;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Delegating first means elements inside a brush, even ones named action or
			// actionData, are never read as action data here.
			if (brushParser != null) {
				// process sub parsers
				brushParser.startElement(uri, localName, qName, attributes);
			} else if (localName.equals("action")) {
				// Names matching none of the branches leave the type unchanged; both changeColor
				// and changeColorAction give CHANGE_COLOR.
				if(attributes.getValue("name").equals("changeBrushAction")) {
					action.setType(Type.CHANGE_BRUSH);
				}
				else if (attributes.getValue("name").equals("changeColor") || attributes.getValue("name").equals("changeColorAction")) {
					action.setType(Type.CHANGE_COLOR);
				}
				else if (attributes.getValue("name").equals("eraserAction")) {
					action.setType(Type.ERASER);
				}
				else if (attributes.getValue("name").equals("fillAction")) {
					action.setType(Type.FILL);
				}
				else if (attributes.getValue("name").equals("nextModelAction")) {
					action.setType(Type.NEXT);
				}
				else if (attributes.getValue("name").equals("previousModelAction")) {
					action.setType(Type.PREVIOUS);
				}
				else if (attributes.getValue("name").equals("snapshot")) {
					action.setType(Type.SNAPSHOT);
				}
				else if (attributes.getValue("name").equals("resetCurrentDraw")) {
					action.setType(Type.RESET);
				}
				else if (attributes.getValue("name").equals("resetAll")) {
					action.setType(Type.RESET_ALL);
				}
				else if (attributes.getValue("name").equals("modelAtIndexAction")) {
					action.setType(Type.CHOOSE_OVERLAY);
				}
				
			} else if (localName.equals("actionData") && action.getType() == Type.SNAPSHOT) {
				action.setTitle(attributes.getValue("alertTitle"));
				action.setMessage(attributes.getValue("alertMessage"));
			} else if (localName.equals("actionData") && action.getType() == Type.CHOOSE_OVERLAY) {
				// The index attribute must be an integer string, e.g. "2" gives overlay index 2;
				// anything else throws and loadItems returns an empty list.
				action.setOverlayIndex(Integer.parseInt(attributes.getValue("index")));
			} else if (localName.equals("actionData") && action.getType() == Type.CHANGE_COLOR) {
				// Color.BLACK is passed to Constants.parseColor as the default value.
				action.setColor(Constants.parseColor(attributes.getValue("color"), Color.BLACK));
			} else if (localName.equals("brush")) {
				brushParser = new LEDrawParser.BrushParser((LEDrawDescription)layoutElement.getLayoutElementDescription(), attributes);
			}
			
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// The brush end tag is checked before delegation so it closes the sub parser and
			// stores its result on the action.
			if (localName.equals("brush")) {
				action.setBrush(brushParser.getResult());
				brushParser = null;
			} else if (brushParser != null) {
				// process sub parsers
				brushParser.endElement(uri, localName, qName);
			}
		}

		/**
		 * May return an action with a null type; loadItems filters that case.
		 */
		public DrawAction getAction() {
			return action;
		}
		
	}
	
}
