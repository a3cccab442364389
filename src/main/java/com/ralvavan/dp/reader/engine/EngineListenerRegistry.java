package com.ralvavan.dp.reader.engine;

import android.content.res.Configuration;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.utils.EventListenerList;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * Registry which handles all listeners in the DPReadr engine.
 * 
 *
 */
public class EngineListenerRegistry {
	/**
	 * Listener to an object event.
	 */
	public static interface ObjectEventListener extends EventListener {
		/**
		 * When an object generated an event.
		 * 
		 * @param o
		 *            Object generating the event
		 */
		void onObjectEvent(Object o);
	}

	/**
	 * Listen for configuration changes.
	 *
	 */
	public static interface ConfigurationListener extends EventListener {
		/**
		 * Called on configuration changed.
		 * @param configuration the new configuration.
		 * @see Configuration
		 */
		public void onConfigurationChanged(Configuration configuration);
	}

	/**
	 * A listener for selected container.
	 *
	 */
	public interface ContainerListener extends EventListener {
		/**
		 * Called when the selected container changes.
		 * @param container the new layout container.
		 */
		void onContainerChanged(LayoutContainer container);
	}

	/**
	 * A listener for page changes inside an article.
	 *
	 */
	public interface GoToPageListener extends EventListener {
		/**
		 * Called when a page of an article is to be displayed.
		 * 
		 * @param container
		 *            The container.
		 * @param pageToDisplay
		 *            The page to display, from the starting article.
		 * @param oldPage
		 *            The old page, from the starting article.
		 */
		void onGoToPageInArticle(LayoutContainer container, int pageToDisplay, int oldPage);
	}

	/**
	 * An action listener.
	 *
	 */
	public interface ElementActionListener extends EventListener {
		/**
		 * Receives the element together with the web action it triggered, so one listener can tell
		 * several elements apart.
		 */
		public void onElementAction(LayoutElement<?> element, AveActionGoToWeb act);
	}

	/**
	 * List of all registered event listeners.
	 */
	private EventListenerList listenerList;

	/**
	 * A list of registered LayoutElementMedia.MediaListeners.
	 */
	private ArrayList<LayoutElementMedia.MediaListener> mediaElementListeners = new ArrayList<LayoutElementMedia.MediaListener>();

	/**
	 * A list of registered LESubLayout.ContentIndexListeners.
	 */
	private ArrayList<LESubLayout.ContentIndexListener> subLayoutListeners = new ArrayList<LESubLayout.ContentIndexListener>();

	/**
	 * Returns the live list, not a copy, so callers that add or remove entries change what this
	 * registry holds.
	 */
	public ArrayList<LayoutElementMedia.MediaListener> getMediaElementListeners() {
		return mediaElementListeners;
	}

	public ArrayList<LESubLayout.ContentIndexListener> getSubLayoutListeners() {
		return subLayoutListeners;
	}

	/**
	 * Object, action, configuration, page and container listeners share this one
	 * EventListenerList, keyed by listener class; media and sub layout listeners are kept in the
	 * two plain lists instead.
	 */
	public EngineListenerRegistry() {
		listenerList = new EventListenerList();
	}

	/**
	 * Add an object listener.
	 * 
	 * @param l the listener to add.
	 */
	public void addObjectEventListener(ObjectEventListener l) {
		// Null listeners are dropped here, so the notify loops never have to check for null
		// entries.
		if (l != null) {
			listenerList.add(ObjectEventListener.class, l);
		}
	}

	/**
	 * Registers the given LayoutElementMedia.MediaListener in the media listener list.
	 * 
	 * @param mediaListener
	 *            The LayoutElementMedia.MediaListener to register.
	 */
	public void addMediaElementListener(LayoutElementMedia.MediaListener mediaListener) {
		// The plain list allows duplicates: registering the same listener twice makes it appear
		// twice in the returned list.
		if (mediaListener != null) {
			this.mediaElementListeners.add(mediaListener);
		}
	}

	/**
	 * Registers the given LESubLayout.ContentIndexListener in the sub layout listener list.
	 * 
	 * @param l
	 *            The LESubLayout.ContentIndexListener to register.
	 */
	public void addSubLayoutListener(LESubLayout.ContentIndexListener l) {
		if (l != null) {
			this.subLayoutListeners.add(l);
		}
	}

	/**
	 * Add an element listener.
	 * 
	 * @param l the listener to add.
	 */
	public void addElementActionListener(ElementActionListener l) {
		if (l != null) {
			listenerList.add(ElementActionListener.class, l);
		}
	}

	/**
	 * Add a configuration listener.
	 * 
	 * @param l the listener to add.
	 */
	public void addConfigurationListener(ConfigurationListener l) {
		if (l != null) {
			listenerList.add(ConfigurationListener.class, l);
		}
	}

	/**
	 * Removed a configuration listener.
	 * @param l the listener to be removed.
	 */
	public void removeConfigurationListener(ConfigurationListener l) {
		// Only configuration listeners have a remove method; listeners of the other kinds stay
		// registered for the life of this registry.
		if(l != null) {
			listenerList.remove(ConfigurationListener.class, l);
		}
	}

	/**
	 * Add a goToPage listener.
	 *
	 * @param l the listener to add.
	 */
	public void addGoToPageListener(GoToPageListener l) {
		if (l != null) {
			listenerList.add(GoToPageListener.class, l);
		}
	}

	/**
	 * Add a container listener.
	 *
	 * @param l the listener to add.
	 */
	public void addContainerListener(ContainerListener l) {
		if (l != null) {
			listenerList.add(ContainerListener.class, l);
		}
	}

	/**
	 * Notify an element action with an action listener.
	 * 
	 * @param element the element.
	 * @param act the action.
	 */
	public void notifyElementAction(LayoutElement<?> element, AveActionGoToWeb act) {
		// The loop runs over the array returned by getListeners rather than over the registry
		// itself, so a listener may register others during the callback without disturbing this
		// pass.
		ElementActionListener[] aeals = listenerList
				.getListeners(ElementActionListener.class);
		for (ElementActionListener elementActionListener : aeals) {
			elementActionListener.onElementAction(element, act);
		}
	}

	/**
	 * Notify all go to page listeners.
	 *
	 * @param container
	 * 			    The container.
	 * @param after
	 * 			    Page to display.
	 * @param before
	 * 			    Previous page.
	 */
	public void notifyGoToPage(LayoutContainer container, int after, int before) {
		// The page number to display comes before the previous page number, matching the order of
		// onGoToPageInArticle.
		GoToPageListener[] gopl = listenerList.getListeners(GoToPageListener.class);
		for (GoToPageListener goToPageListener : gopl) {
			goToPageListener.onGoToPageInArticle(container, after, before);
		}
	}

	/**
	 * Notify all container listeners.
	 *
	 * @param container
	 * 				current container.
	 */
	public void notifyContainerChanged(LayoutContainer container) {
		ContainerListener[] cl = listenerList.getListeners(ContainerListener.class);
		for (ContainerListener containerListener : cl) {
			containerListener.onContainerChanged(container);
		}
	}

	/**
	 * Called to notify all object event listeners.
	 * 
	 * @param o
	 *            Object generating the event
	 */
	public void notifyObjectEvent(Object o) {
		ObjectEventListener[] oel = listenerList
				.getListeners(ObjectEventListener.class);
		for (ObjectEventListener objectEventListener : oel) {
			objectEventListener.onObjectEvent(o);
		}
	}

	/**
	 * Notifies all the ConfigurationListeners that the provided configuration just
	 * changed.
	 * 
	 * @param configuration
	 *            The current app configuration.
	 */
	public void notifyConfigurationChanged(Configuration configuration) {
		// Listeners are called in the order EventListenerList returns them; with none registered
		// the loop does nothing.
		ConfigurationListener[] ls = listenerList.getListeners(
				ConfigurationListener.class);
		for (ConfigurationListener l : ls) {
			l.onConfigurationChanged(configuration);
		}
	}
}
