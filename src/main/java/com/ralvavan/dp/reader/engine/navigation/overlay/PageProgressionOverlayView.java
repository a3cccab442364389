/*
 * Covers a page with a dimmed layer that shows a circular progress bar while the page's resources
 * load, or a no-connection icon when the device is offline and resources are missing. Hiding the
 * overlay hides both children and makes the background transparent. That happens once resources
 * become available, once more than 80% of layout elements are loaded, or after a timeout. bindPage
 * chooses the starting state and registers PropertyChange listeners on the page status, and
 * setModel removes the old page's listeners first. A connectivity listener is registered only
 * while the view is attached to a window and re-evaluates the state on each connectivity change.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.widgets.spinner.CycleProgressBar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressLint ("ViewConstructor")
public class PageProgressionOverlayView extends FrameLayout
{

    private CycleProgressBar     progressBar;
    private ImageView            noConnectionIcon;
    private Page                 page;
    // Used only to post and cancel the timed hideRunnable.
    private Handler              handler         = SafeHandler.getInstance().createHandler();
    // When false, a page whose resources are already available is hidden at once instead of
    // showing the overlay until the timeout.
    private boolean              hideAfterTimeout = true;

    PropertyChangeListener       loadedRatioListener = new PropertyChangeListener()
                                                     {
                                                         @Override
                                                         @SuppressLint ("NewApi")
                                                         public void propertyChange(PropertyChangeEvent evt)
                                                         {
                                                             int newValue = (Integer) evt.getNewValue();
                                                             // Loaded elements are compared with the page's
                                                             // layout element count: 9 of 10 gives 0.9 and hides
                                                             // the overlay, while 8 of 10 gives exactly 0.8 and
                                                             // does not.
                                                             float ratio = newValue / (page.getLayoutElements().size() * 1.0f);
                                                             if (ratio > 0.8)
                                                             {
                                                                 hideOverlay();
                                                                 page.getStatus().removePropertyChangeListener(this);
                                                             }
                                                         }
                                                     };

    PropertyChangeListener       progressListener = new PropertyChangeListener()
                                                     {
                                                         @Override
                                                         public void propertyChange(PropertyChangeEvent evt)
                                                         {
                                                             int newValue = (Integer) evt.getNewValue();
                                                             // The first progress event switches the bar from
                                                             // indeterminate to determinate.
                                                             progressBar.setIndeterminateEnabled(false);
                                                             progressBar.setProgress(newValue);
                                                         }
                                                     };

    PropertyChangeListener       availabilityListener = new PropertyChangeListener()
                                                      {
                                                          @Override
                                                          public void propertyChange(PropertyChangeEvent evt)
                                                          {
                                                              boolean resourceAvailable = (Boolean) evt.getNewValue();
                                                              // Availability turning true hides the overlay;
                                                              // turning false re-chooses between spinner and
                                                              // no-connection icon.
                                                              if (resourceAvailable)
                                                              {
                                                                  hideOverlay();
                                                              }
                                                              else
                                                              {
                                                                  updateOverlayState();
                                                              }
                                                          }
                                                      };

    private ConnectivityListener.OnConnectivityChangedListener connectivityListener = new ConnectivityListener.OnConnectivityChangedListener()
                                                                                   {
                                                                                       @Override
                                                                                       public void onConnectivityChanged(boolean isConnected)
                                                                                       {
                                                                                           // Connectivity events before a page is bound are
                                                                                           // ignored.
                                                                                           if (page != null)
                                                                                           {
                                                                                               if (!page.getStatus().isResourcesAvailable())
                                                                                               {
                                                                                                   updateOverlayState();
                                                                                               }
                                                                                               else
                                                                                               {
                                                                                                   hideOverlay();
                                                                                               }
                                                                                           }
                                                                                       }
                                                                                   };

    protected Runnable           hideRunnable    = new Runnable()
                                                 {
                                                     @Override
                                                     public void run()
                                                     {
                                                         // Posted by bindPage with the reader's glass pan
                                                         // timeout when the page is already loaded.
                                                         hideOverlay();
                                                     }
                                                 };

    public PageProgressionOverlayView(Context context)
    {
        super(context);
        initViews();
    }

    public PageProgressionOverlayView(Context context, boolean hideAfterTimeOut)
    {
        super(context);
        // Set before initViews; it is read later by bindPage.
        this.hideAfterTimeout = hideAfterTimeOut;
        initViews();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Paired with onDetachedFromWindow so connectivity updates reach the view only while it is
        // attached.
        DispatchListenersManager.getInstance().addListener(ConnectivityListener.OnConnectivityChangedListener.class, connectivityListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        DispatchListenersManager.getInstance().removeListener(ConnectivityListener.OnConnectivityChangedListener.class, connectivityListener);
    }

    private void initViews()
    {
        // Black at alpha 100 of 255 dims the page; updateOverlayState restores this colour after
        // hideOverlay made it transparent.
        setBackgroundColor(Color.argb(100, 0, 0, 0));

        progressBar = new CycleProgressBar(getContext());
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 45), Pixels
                .convertDipsToPixels(getContext(), 45), Gravity.CENTER));

        noConnectionIcon = new ImageView(getContext());
        // Both children are 45 dp squares centered on top of each other; updateOverlayState keeps
        // at most one of them visible.
        noConnectionIcon.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 45), Pixels
                .convertDipsToPixels(getContext(), 45), Gravity.CENTER));
        // The icon starts hidden, so a fresh view shows only the spinner.
        noConnectionIcon.setVisibility(View.GONE);
        noConnectionIcon.setImageResource(EngineResources.DrawableIds.afdpreaderengine_no_connection);

        addView(progressBar);
        addView(noConnectionIcon);
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Online means an active network exists and is both available and connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    // Chooses which listeners to add based on resource availability at the time of the call.
    // unregisterListeners removes every listener, whichever set was added.
    public void registerListeners()
    {
        if (page != null && page.getStatus() != null)
        {
            if (!page.getStatus().isResourcesAvailable())
            {
                page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), progressListener);
                page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), availabilityListener);
            }
            else
            {
                page.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), loadedRatioListener);
            }
        }
    }

    public void unregisterListeners()
    {
        // All three listeners are removed whichever set registerListeners added, since removing an
        // absent listener is harmless for PropertyChangeSupport.
        if (page != null && page.getStatus() != null)
        {
            page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), progressListener);
            page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), availabilityListener);
            page.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), loadedRatioListener);
        }
    }

    @SuppressLint ("NewApi")
    private void hideOverlay()
    {
        // Only the children and background change; the view itself stays visible and keeps its
        // listeners.
        progressBar.setVisibility(View.GONE);
        noConnectionIcon.setVisibility(View.GONE);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @SuppressLint ("NewApi")
    private void updateOverlayState()
    {
        // Online shows the spinner. Offline with missing page resources shows the icon. Offline
        // with no page or with resources present still shows the spinner.
        if (isNetworkAvailable())
        {
            progressBar.setVisibility(View.VISIBLE);
            noConnectionIcon.setVisibility(View.GONE);
        }
        else
        {
            if (page != null && !page.getStatus().isResourcesAvailable())
            {
                progressBar.setVisibility(View.GONE);
                noConnectionIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
                noConnectionIcon.setVisibility(View.GONE);
            }
        }

        this.setBackgroundColor(Color.argb(100, 0, 0, 0));
    }

    public void bindPage(Page page)
    {
        this.page = page;

        if (this.page != null && !this.page.getStatus().isResourcesAvailable())
        {
            // A progress of 0 leaves the bar indeterminate; any positive value is shown as
            // determinate progress.
            if (this.page.getStatus().getResourcesProgress() > 0)
            {
                progressBar.setIndeterminateEnabled(false);
                progressBar.setProgress(this.page.getStatus().getResourcesProgress());
            }

            // Cancels a hide scheduled for an earlier page, so a stale timeout cannot hide the
            // overlay of a page still loading.
            handler.removeCallbacks(hideRunnable);
            updateOverlayState();
            registerListeners();
        }
        else if (this.page != null && this.page.getStatus().isResourcesAvailable() && hideAfterTimeout)
        {
            if (this.page.getLayoutElements().size() > 0)
            {
                // A loaded page restarts the spinner as indeterminate before the timed hide.
                resetProgress();

                updateOverlayState();

                handler.removeCallbacks(hideRunnable);
                // registerListeners then adds only the loaded-ratio listener, which can hide the
                // overlay before the timeout.
                handler.postDelayed(hideRunnable, this.page.getReaderSettings().getGlassPanTimeOut());

                registerListeners();
            }
            else
            {
                // With no layout elements only the spinner is hidden; the background and icon keep
                // their current state, and no hide is scheduled.
                progressBar.setVisibility(View.GONE);
            }
        }
        else
        {
            // Reached for a null page, or for an available page when hideAfterTimeout is false.
            hideOverlay();
        }
    }

    public void resetProgress()
    {
        // Guards against a call before initViews has created the bar.
        if (progressBar != null)
        {
            progressBar.setProgress(0);
            progressBar.setIndeterminateEnabled(true);
        }
    }

    public void setModel(Page model)
    {
        if (model != null)
        {
            this.resetProgress();
            // Must run before bindPage replaces the page field, because unregisterListeners
            // detaches from whatever page is stored at the time; a null model is ignored entirely.
            this.unregisterListeners();
            this.bindPage(model);
        }
    }

    public void clearIndeterminateState()
    {
        progressBar.removeIndeterminateState();
    }

}
