package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.ActionDescriptionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LayoutElementPopup;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.support.IntentSupport;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Various utils for the reader.
 * 
 *
 */
public class ReaderEngineUtils {

    /**
     * Recursively looks for an element with the given ID in the given element list
     *
     * @param id the id.
     * @param elements the recursive list of layout elements.
     * @return the last found element. Null if no one found.
     */
    public static LayoutElement<?> findElementById(String id, List<LayoutElement<?>> elements) {
        // The loop runs over the whole list without stopping at the first match, so a later match,
        // including one inside a later sub layout, replaces an earlier one.
        LayoutElement<?> result = null;
        for (LayoutElement<?> currentElement : elements) {
            // Null entries are skipped here; the group and channel searches below do not skip
            // them.
            if (currentElement == null) {
                continue;
            }
            // Element's id found
            if (currentElement.getLayoutElementDescription().getID() != null && currentElement
                    .getLayoutElementDescription().getID().equals(id)) {

                result = currentElement;
            }
            // Recursive exploration of visible sub layouts
            else if (currentElement instanceof LESubLayout && currentElement.getVisibility() == View.VISIBLE) {
                LESubLayout subLayout = (LESubLayout) currentElement;
                LayoutContainer container = subLayout.getCurrentLayoutContainer();

                if (container != null) {
                    LayoutElement<?> elt = findElementById(id, container.getLayoutElements());

                    if (elt != null) {
                        result = elt;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Recursively looks for a list of elements who belong to the provided group.
     *
     * @param groupId the group id.
     * @param elements the recursive layout elements.
     * @return List of registered elements.
     */
    public static List<LayoutElement<?>> findElementsByGroup(String groupId, List<LayoutElement<?>> elements) {
        List<LayoutElement<?>> foundElements = new ArrayList<LayoutElement<?>>();

        // An element is added at most once per level, but a match inside a sub layout is added
        // after its parent with no duplicate check, and sub layouts are searched even when hidden.
        for (LayoutElement<?> e : elements) {
            for (String group : e.getLayoutElementDescription().getGroupsIDs()) {
                if (group.equals(groupId) && !foundElements.contains(e)) {
                    foundElements.add(e);
                }
            }

            if (e instanceof LESubLayout) {
                LayoutContainer container = ((LESubLayout) e).getCurrentLayoutContainer();

                if (container != null) {
                    foundElements.addAll(findElementsByGroup(groupId, container.getLayoutElements()));
                }
            }
        }

        return foundElements;
    }

    /**
     * Recursively looks for a list of elements who share the provided channel.
     *
     * @param channel the channel.
     * @param elements the recursive layout elements.
     * @return List of registered elements.
     */
    public static List<LayoutElement<?>> findElementsByChannel(int channel, List<LayoutElement<?>> elements) {
        List<LayoutElement<?>> foundElements = new ArrayList<LayoutElement<?>>();

        for (LayoutElement<?> e : elements) {
            // Every element with an equal channel number matches, including the default channel
            // value if many elements leave it unset.
            if (e.getLayoutElementDescription().getChannel() == channel) {
                foundElements.add(e);
            }

            if (e instanceof LESubLayout) {
                LayoutContainer container = ((LESubLayout) e).getCurrentLayoutContainer();

                if (container != null) {
                    foundElements.addAll(findElementsByChannel(channel, container.getLayoutElements()));
                }
            }
        }

        return foundElements;
    }

	/**
	 * Set a listener to an element.
	 * 
	 * @param le
	 *            The layout element.
	 * @param l
	 *            The action description listener.
	 */
	public static void setElementActionListener(LayoutElement<?> le,
			ActionDescriptionListener l) {
		if (le != null) {
			le.setOnActionListener(l);
		}
	}

	/**
	 * Set the requested orientation for the activity.
	 * 
	 * @param activity
	 *            The activity.
	 * @param document
	 *            The document descriptor, providing informations about
	 *            available layouts.
	 */
	public static void setOrientationForDocument(Activity activity,
			AVEDocument document) {
		// Both layouts let the user rotate freely; a single layout fixes the orientation to that
		// side, still following the sensor; neither layout leaves the choice to the system.
		if(document.isAvailableHLayout() && document.isAvailableVLayout()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		else if(document.isAvailableHLayout()) {
			activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
		}
		else if(document.isAvailableVLayout()) {
			activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
		}
		else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Executes a AveGoToWeb action.
	 * 
	 * @param context
	 *            The context from which the alert dialog for the extern check
	 *            must be created.
	 * @param act
	 *            The description of the action to be executed.
	 */
	public static void openWebAction(final Context context, AveActionGoToWeb act) {
		final String url = act.getUrl();
		// Extern links and mailto links both ask for confirmation before leaving the reader; all
		// other URLs open in the in-app web view.
		if (act.isExternMode() || MailTo.isMailTo(url)) {
			DialogUtils.SimpleQuestionListener sql = new DialogUtils.SimpleQuestionListener() {
				@Override
				public void dialogResponse(boolean ok, Object tag) {
					// The tag passed with the dialog is the action itself, so the
					// "ActionDialogError" branch only runs if some other caller of this listener
					// passes that string. Calling equals on a null tag would throw.
					if (tag.equals("ActionDialogError") && context instanceof Activity) {
						((Activity) context).finish();
					} else if (tag instanceof AveActionGoToWeb && ok) {
						openInBrowser(context, (AveActionGoToWeb) tag);
					}
				}
				
				@Override
				public void dialogCancelled(Object tag) {
					if (tag.equals("ActionDialogError") && context instanceof Activity) {
						((Activity) context).finish();
					}
				}
			};

			int iconId = EngineResources.DrawableIds.afdpreaderengine_ic_fullscreen;
			DialogUtils.showSimpleQuestionDial(context, iconId,
					act.getWarningTitle(), act.getWarningMessage(),
					act.getValidLabel(), act.getCancelLabel(), sql, act);
		} else {
			Intent i = new Intent(context, LEWebViewFullScreenActivity.class);
			i.putExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK, url);
			context.startActivity(i);

			if (context instanceof android.app.Activity) {
				((android.app.Activity) context).overridePendingTransition(
						android.R.anim.fade_in, 0);
			}
		}
	}

	/**
	 * Open a web link in a browser.
	 * 
	 * @param context the context.
	 * @param act the action holding the url.
	 */
	public static void openInBrowser(Context context, AveActionGoToWeb act) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(act.getUrl()));

		// If no activity can handle the view intent, it is sent to the stock browser component; if
		// that activity is also missing, nothing is opened.
		if (IntentSupport.isIntentAvailable(context, intent)) {
			context.startActivity(intent);
		} else {
			intent.setComponent(new ComponentName("com.android.browser",
					"com.android.browser.BrowserActivity"));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No browser available, nothing is opened.
			}
		}

		if (context instanceof android.app.Activity) {
			((android.app.Activity) context).overridePendingTransition(
					android.R.anim.fade_in, 0);
		}
	}

	/**
	 * Display a normal or a modal popup activity.
	 * 
	 * @param context
	 *            The context.
	 * @param act
	 *            The popup presentation action.
	 * @param model
	 *            The document model.
	 * @param forceFullScreen
	 *            Indicates that the popup should be opened in full screen mode
	 *            regardless of the action description.
	 * @param addAfterAnimation
	 *            Add layout elements to the root layout after animation.
	 * @param preferWrapContents
	 *            Indicates that the popup should prefer wrapping its content.
	 * @param scale
	 *            Scale.
	 * @param controller
	 *            The action controller.
	 */
	protected static void startPopupActivity(Context context,
			AveActionShowPopup act, AVEDocument model,
			boolean forceFullScreen, boolean addAfterAnimation,
			boolean preferWrapContents, Point scale, AveActionController controller) {

		Intent i = new Intent(context, LEPopupActivity.class);
		i.putExtra("EXTRA_FORCE_FULL_SCREEN", forceFullScreen);
		i.putExtra("EXTRA_ADD_LE_AFTER_ANIM", addAfterAnimation);
		i.putExtra("EXTRA_PREFER_WRAP_CONTENT", preferWrapContents);

		if (scale != null) {
			// The initial scale is only added when given, so the popup must handle the extra being
			// absent.
			i.putExtra("EXTRA_INITIAL_SCALE", scale);
		}

		// Pass the objects through the extra reference instead of intent extras.
		ActivityExtraReference.getInstance().putExtras(LEPopupActivity.class,
				model, act.getContent(), controller);

		// Request code 1 is used only when the context is an Activity; otherwise there is no
		// result callback.
		ReaderEngineUtils.startActivityForResultIfPossible(context, i, 1);
	}

	/**
	 * Display a full screen popup activity.
	 * 
	 * @param context
	 *            The context.
	 * @param act
	 *            The popup presentation action.
	 * @param model
	 *            The document model.
	 * @param controller
	 *            Controller.
	 */
	protected static void startFullScreenPopupActivity(Context context,
			AveActionShowPopup act, AVEDocument model, AveActionController controller) {
		Intent i = new Intent(context, LEPopupFullScreenActivity.class);

		// Pass the objects through the extra reference instead of intent extras.
		ActivityExtraReference.getInstance().putExtras(LEPopupFullScreenActivity.class,
				model, act.getContent(), controller);

		// The model, content and controller must be stored through ActivityExtraReference before
		// the activity starts so it can read them at creation.
		ReaderEngineUtils.startActivityForResultIfPossible(context, i, 1);

		if (context instanceof android.app.Activity) {
			((android.app.Activity) context)
					.overridePendingTransition(
							EngineResources.AnimIds.afdpreader_slide_bottom_to_top,
							EngineResources.AnimIds.afdpreader_none);
		}
	}

	/**
	 * Create a popup for an action.
	 * 
	 * @param c the context.
	 * @param rootLayout the view the popup is shown on.
	 * @param act the popup presentation action.
	 * @param document the document.
	 * @param controller the action controller.
	 * @param scale the initial size, may be null.
	 * @return the shown popup, or null when an activity was started instead.
	 */
	protected static LayoutElementPopup createPopup(Context c,
			View rootLayout, AveActionShowPopup act, AVEDocument document, AveActionController controller, Constants.Size scale) {
		LayoutElementDescription content = act.getContent();
		int type = act.getPopupType();

		boolean isLEMedia = content instanceof LEVideoDescription;
		boolean isLEDefinition = content instanceof LEDefinitionDescription;
		LayoutElementPopup popup = null;
		
		Point scaleObject = null;
		if (scale != null) {
			// The float size is truncated to whole pixels, for example 300.7 by 200.2 becomes 300
			// by 200.
			scaleObject = new Point((int)scale.width, (int)scale.height);
		}

		// Type 2 opens a full screen activity, type 1 and videos a popup activity
		if (type == 2) {
			startFullScreenPopupActivity(c, act, document, controller);
		} else if (type != 1 && !isLEMedia) {
			// The popup is built on the base context when c is a ContextWrapper.
			popup = new LayoutElementPopup(c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : c, act.getContent(), scaleObject, controller);
			popup.show(rootLayout);
		} else {
			startPopupActivity(c, act, document,
					type == 2, isLEMedia, isLEDefinition, scaleObject, controller);
		}
		return popup;
	}

    /**
     * Performs a GoToMaker action. Called by layout elements when they've been
     * clicked.
     *
	 * @param controller The action controller resolving the targets.
	 * @param root The root presentation container.
     * @param document The document.
     * @param act The action description.
     * @return true if the marker has been found, false otherwise.
     */
	public static boolean goToMarker(AveActionController controller, View root, AVEDocument document, AveActionGoToMarker act) {
		boolean wasSuccessful = false;
		final List<LayoutElement<?>> l = controller.resolveTargets(root, act);

		// The loop stops at the first sub layout or marker among the resolved targets; other
		// element types are passed over.
		for (int i = 0; i < l.size() && !wasSuccessful; i++) {
			final LayoutElement<?> le = l.get(i);

			if (le != null) {
				if (le instanceof LESubLayout) {
					final String id = act.getMarkerId();
					// If the document has no anchor for this ID, a null anchor is passed to
					// scrollToAnchor.
					final Anchor a = (Anchor) document.getAnchors().get(id);

					// Scrolling is posted through SafeHandler, so true is returned before the
					// scroll actually happens.
					SafeHandler.getInstance().post(new Runnable() {

						@Override
						public void run() {
							((LESubLayout)le).scrollToAnchor(a);
						}
					});

					wasSuccessful = true;
				} else if (le instanceof LEMarker) {
					final LEMarker m = (LEMarker)le;
	                final LayoutContainer c = ((LEMarker) le).getLayoutContainerParent();

					SafeHandler.getInstance().post(new Runnable() {

						@Override
						public void run() {
							c.scrollToMarker(m);
						}
					});

					wasSuccessful = true;
				}
			}
		}

		return wasSuccessful;
	}

	/**
	 * Start an activity with the required intent, and guarantees it is started
	 * either with startActivity or startActivityForResult.
	 *
	 * @param context the context.
	 * @param intent the intent to launch.
	 * @param requestCode the request code, if startActivityForResult is used.
	 */
	public static void startActivityForResultIfPossible(Context context, Intent intent, int requestCode) {
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, requestCode);
		}
		else {
			context.startActivity(intent);
		}
	}

	/**
	 * Compute the scale of the best layout for a certain context, relatively
	 * to the ratio between the screen sizes and the layout sizes.
	 *
	 * @param context
	 *            The context to consider.
	 * @param document
	 *            The document descriptor.
	 * @return The scale factor of the layout.
	 */
	public static float computeDensity(Context context, AVEDocument document) {
		Point displaySize = DeviceUtils.getDisplaySize(context);
		
		// Edges are sorted so the result does not depend on the current orientation.
		float longerEdge = Math.max(displaySize.x, displaySize.y);
		float shorterEdge = Math.min(displaySize.x, displaySize.y);
		
		LayoutDescription bestLayout = document.getBestLayout(context);
		Point bestLayoutSize = new Point((int)bestLayout.getSize().width, (int)bestLayout.getSize().height);
		
		float scaleFactor = 1;
		
		// bestLayoutSize is never null here; the width check avoids dividing by zero. If the width
		// is zero, the scale stays at 1.
		if (bestLayoutSize != null && bestLayoutSize.x != 0) {
			float layoutLongerEdge = (float) Math.max(bestLayout.getSize().width, bestLayout.getSize().height);
			float layoutShorterEdge = (float) Math.min(bestLayout.getSize().width, bestLayout.getSize().height);
			float screenRatio = longerEdge / shorterEdge;
			float layoutRatio = layoutLongerEdge / layoutShorterEdge;

			// The scale is fitted to the side that limits it. For a 1920x1080 screen (ratio 1.78)
			// and a 768x1024 layout (ratio 1.33), the screen is relatively longer, so 1080/768
			// gives 1.41.
			if (screenRatio >= layoutRatio) {
				scaleFactor = shorterEdge / layoutShorterEdge;
			} else {
				scaleFactor = longerEdge / layoutLongerEdge;
			}
		}
		
		return scaleFactor;
	}
}
