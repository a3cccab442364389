/*
 * Generates JPEG previews for the PDF backgrounds of spreads, one at a time, by asking the
 * rendering service through RendererConnector. generatePreviews sets the cache directory and
 * preview size, then queues a PreviewRequest for each preview file that does not exist yet. It
 * then starts a chain: each PreviewTask renders one request, and its completion, posted to the UI
 * thread through SafeHandler, starts the next. Requests are ordered by article, by page within the
 * article and by index within the spread. findPendingAfter can make the chain continue from a
 * chosen page. release marks the singleton released, cancels work and unbinds the connectors.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.content.Context;
import android.graphics.Point;
import android.os.RemoteException;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.TreeSet;

public class PreviewManager 
{
    /**
     * Runs PreviewTasks one after another on a single thread.
     */
    private SingleThreadExecutor executor = new SingleThreadExecutor();
    /**
     * requestQueue holds requests not yet started, sorted by compareWith; pendingSet is a live
     * view of its tail from a chosen page and is served first while set.
     */
    private TreeSet<PreviewRequest> requestQueue,  pendingSet;
    /**
     * Key used only to cut the tail view in findPendingAfter.
     */
    private PreviewRequest probeRequest;
    /**
     * True when no chain of tasks is running; resource listeners read it to decide whether to
     * restart.
     */
    private boolean idle = true;
    private String previewDir;
    private Context context;    
    /**
     * Shorter display side in pixels, set in generatePreviews and used as the preview width per
     * spread page.
     */
    private int maxSize;
    private static PreviewManager instance;
	private PreviewTask currentTask;
	/**
	 * Set under the instance lock by release; a task checks it under the same lock before
	 * rendering.
	 */
	private boolean released = false;
    
	/**
	 * Creates the shared manager on first use; release sets it back to null so the next call
	 * builds a new one.
	 */
	public static PreviewManager getInstance()
    {
		if(instance == null)
        {
			instance = new PreviewManager();
		}
		return instance;
	}
	
	public PreviewManager()
    {
		requestQueue = new TreeSet<PreviewRequest>();
	}
	
    /**
     * Builds a probe for the page's first background at index 0 and takes the tail of requestQueue
     * from that page on; completions serve this tail before the rest of the queue, so previews
     * from that page onward come first. An empty tail sets pendingSet to null, and a page without
     * a PDF first background leaves it unchanged.
     */
    public void findPendingAfter(Page page)
    {
    	if (page.getBackgroundElements().size() > 0)
        {
	    	LayoutElementDescription firstDescription = page.getBackgroundElements().get(0);
	    	if (firstDescription instanceof LEBackgroundPDFDescription) 
            {
	    		probeRequest = new PreviewManager.PreviewRequest(null, page, (LEBackgroundPDFDescription)firstDescription, 0, 0, 0);
	    		// tailSet returns a live view including the probe position, so removing a request
	    		// from pendingSet also removes it from requestQueue and no request runs twice.
	    		pendingSet = (TreeSet<PreviewManager.PreviewRequest>) requestQueue.tailSet(probeRequest);
	    		if (pendingSet.size() == 0) 
                {
	    			pendingSet = null;
	    		} 
	    	} 
    	}
    }
    
    /**
     * For a spread with available resources, sizes each PDF background and either queues a render
     * or, when the file already exists, marks the description loaded at once; otherwise it waits
     * for resources and then runs again.
     */
    public void queuePagePreviews(final Page page)
    {
    	if (page.getStatus().isResourcesAvailable())
    	{
    		if (page instanceof Spread)
            {	        		
                Spread spread = (Spread) page;
                Constants.Size spreadSize = spread.getSize();
                int index = 0;
                int pageCount = spread.getPages().size();
                // A spread with no pages counts as one page, so the spread width below is not
                // zero.
                if (pageCount == 0) 
                    pageCount = 1;
                // Total preview width of the spread: maxSize for each page.
                int spreadWidth = maxSize * pageCount;
                List<LayoutElementDescription> backgroundElements = page.getBackgroundElements();
                for (LayoutElementDescription description : backgroundElements) 
                {
                    Constants.Size pageSize;
                    // Backgrounds beyond the spread's page list take the spread's own size.
                    if (index < spread.getPages().size())
                    {
                        pageSize = spread.getPages().get(index).getSize();
                    }
                    else
                    {
                        pageSize = spread.getSize();
                    }
                    // Scales the page by its share of the spread width and keeps its aspect ratio;
                    // for example maxSize 800, two pages, a spread 1200 wide and a 600x800 page
                    // give width 600*1600/1200 = 800 and height 800*800/600 = 1066.
                    int width = (int) (pageSize.width * spreadWidth / spreadSize.width);
                    int height = (int) (pageSize.height * width / pageSize.width);
                    if (description instanceof LEBackgroundPDFDescription) 
                    {
                        // The name encodes size and position, so a different display size produces
                        // a new file instead of reusing one of another size.
                        String path = previewDir + File.separator + width + "x" + height + "_" + page.getArticleIndex() + "-" + page.getIndexInArticle()
                        + "-" + index + ".jpg";
                        File previewFile = new File(path);
                        LEBackgroundPDFDescription pdfDescription = (LEBackgroundPDFDescription) description;
                        pdfDescription.setPreviewWidth(width);
                        pdfDescription.setPreviewHeight(height);
                        // Only missing files are queued; an existing file is used without
                        // rendering.
                        if (!previewFile.exists()) 
                        {
                            requestQueue.add(new PreviewRequest(path, page, pdfDescription, index, width, height));
                        } 
                        else 
                        {
                            pdfDescription.setPDFPreviewPath(path);
                            ((LEBackgroundPDFStatus) description.getStatus()).setPreviewState(Status.LoadState.Loaded);
                        }
                        // Only the PDF backgrounds are the spread's pages.
                        index++;
                    }
                }
            }
    	} 
        else
        {
            // If resources are not available :
			// 1. register PropertyChangeListener
    		// 2. remove when executed
    		page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() 
            {
				@Override
				public void propertyChange(PropertyChangeEvent evt) 
                {
					// The listener removes itself first, so each registration triggers only one
					// requeue.
					page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this);
					queuePagePreviews(page);
					// Restarts the chain only when none is running; a running chain reaches the
					// new requests through requestQueue.
					if (idle)
                    {
						startNext();
					}
				}
			});
    	}
    }
    
    /**
     * Sets context, previewDir and maxSize, which queuePagePreviews and the tasks read, so it runs
     * before they do; then it queues every page of each article's best layout.
     */
    public void generatePreviews(Context context, AVEDocument document)
    {
    	File file = new File(document.getDocumentPath());
    	this.context = context;
    	// Previews live under the app cache in a folder named after the document file, so each
    	// document keeps its own set.
    	previewDir = context.getCacheDir().getPath() + File.separator + file.getName() + File.separator+".previews";
    	File dir = new File(previewDir);    	
    	if (!dir.exists()) 
        {    		
    		dir.mkdirs();
    	}    	    	  
    	
        int displayWidth, displayHeight;
        Point displaySize = DeviceUtils.getDisplaySize(context);
        displayWidth = displaySize.x;
        displayHeight = displaySize.y;             
        // Using the shorter side keeps a one-page preview within the display in either
        // orientation.
        maxSize = Math.min(displayWidth, displayHeight);	    
	    
        
    	for (Article article : document.getArticles())	    		
    	{
			for (Page page : article.getLayout(article.getBestLayout(context)).getPages())
			{
    			queuePagePreviews(page);
    		}
    	}

    	// Starts the first task; later ones are chained from each task's completion.
    	startNext();
    }
    
    /**
     * Cancels any running task and starts the lowest queued request; with an empty queue it only
     * sets idle.
     */
    private void startNext() 
    {    	
		if (requestQueue.size() > 0)
        {
			idle = false;
		}
        else
        {
			idle = true;
		}
		if (!idle) 
        {
			if(currentTask!=null)
            {
				// The old task's completion skips chaining when isCancelled reports true, which
				// keeps a second chain from starting.
				currentTask.cancel();
			}
			PreviewRequest request = requestQueue.first();
			requestQueue.remove(request);
			currentTask = new PreviewTask(request);
			currentTask.executeOnExecutor(executor);
		}
	}
    
    /**
     * Renders one request, held in _data, through the rendering service and chains the next
     * request from its completion.
     */
    class PreviewTask extends Task<PreviewRequest, Object>
    {
		
    	public PreviewTask(PreviewRequest request) 
		{
			super(request);
		}

		@Override
		public Object doInBackground() 
		{
			// Holding the manager lock makes release wait for a render call in progress and lets
			// this task see the released flag that release sets.
			synchronized (PreviewManager.this) 
			{
				if(!released)
				{
    				// getInstance binds the service on first use; when it is not connected yet,
    				// renderToFile defers the call and the listener runs later on the connector's
    				// executor.
    				RendererConnector connector = RendererConnector.getInstance(context);    
                    if (connector != null)
                    {
                        connector.renderToFile(_data.description.getFileSource().getAbsoluteFilePath(),
                            _data.path, _data.description.getPageIndex(), 
                            _data.width, _data.height, new BeforeSelectionListener()
                        {
                            @Override
                            public void onRendered(final String path) 
                            {
                                // Existence is checked on the calling thread, and only the result
                                // is passed to the UI thread.
                                final File file = new File(path);
                                final boolean exists = file.exists();
                                // Update pageDescription in UI Thread :
                                SafeHandler.getInstance().post(new Runnable()
                                {
                                    @Override
                                    public void run() 
                                    {
                                        if (exists)
                                        { 
                                            // set preview path for page
                                            _data.description.setPDFPreviewPath(path);
                                            ((LEBackgroundPDFStatus) _data.description.getStatus()).setPreviewState(Status.LoadState.Loaded);
                                        }
                                        
                                        // Check cancellation to avoid iterating
                                        if(!isCancelled())
                                        {
                                            PreviewTask nextTask = null;

                                            // Look for get next if a page is pending
                                            if ((pendingSet != null) && (pendingSet.size() != 0)) 
                                            {
                                                PreviewRequest nextRequest = pendingSet.first();
                                                pendingSet.remove(nextRequest);
                                                nextTask = new PreviewTask(nextRequest);
                                            } 
                                            // Look for next request
                                            else if (requestQueue.size() > 0) 
                                            {
                                                PreviewRequest nextRequest = requestQueue.first();
                                                requestQueue.remove(nextRequest);
                                                nextTask = new PreviewTask(nextRequest);
                                                // Clearing the view here stops later rounds from
                                                // serving the old tail.
                                                pendingSet = null; // ensure that pendingSet will no more be used
                                            } 

                                            // If nextTask is null, request Queue is empty. The PreviewManager then stops
                                            if (nextTask == null) 
                                            {
                                                idle = true;
                                            } 
                                            else 
                                            {
                                                nextTask.executeOnExecutor(executor);
                                            }
                                        }
                                        
                                    }
                                });
                    		}
                            
                            @Override
                            public void onError(Exception ex)
                            {
                                // Only binder failures are retried; other exceptions reach
                                // onRendered, whose existence check leaves the description not
                                // loaded when no file was written.
                                if (ex instanceof RemoteException)
                                {       						
    								// Restart if service died
    								new PreviewTask(_data).executeOnExecutor(executor);
    							}
                                else
                                {
                                    // Moves on to the next request as if this one produced no file
                                    onRendered(_data.path);
                                }
                            }
                            
                        });
    				}
			    }
			    return null;
				
			}
		}

		@Override
		public void postExecute(Object result) 
		{
		}
		
    }
    
    
    /**
     * Queue entry for one preview. Its ordering sets the render order and also treats requests
     * with the same article, page and spread index as equal, so the TreeSet keeps only the first
     * of such duplicates.
     */
    class PreviewRequest implements Comparable 
    {
    	
    	@Override
        public int compareTo(Object another)
        {
            return this.compareWith((PreviewRequest) another); 
        }
        
    	public int compareWith(PreviewRequest request) 
        {
    	    // For example, article 1 page 3 index 0 sorts before article 1 page 3 index 1, and
    	    // both sort before article 2 page 0.
    	    int result = Integer.valueOf(page.getArticleIndex()).compareTo(request.page.getArticleIndex());
            if (result == 0)
            {
                result = Integer.valueOf(page.getIndexInArticle()).compareTo(request.page.getIndexInArticle());
                if(result==0)
                {
                    result = Integer.valueOf(pageIndex).compareTo(request.pageIndex);
                }
            }
            return result;
        } 
        
        
		int width;
    	int height;
    	String path;
    	LEBackgroundPDFDescription description;
    	Page page;
    	int pageIndex;
    	boolean done = false;
    	
    	public PreviewRequest(String path, Page page, LEBackgroundPDFDescription description, int pageIndex, int width, int height)
    	{
    		this.path = path;
    		this.page = page;
    		this.pageIndex = pageIndex;
    		this.description = description;
    		this.width = width;
    		this.height = height;
    	}
    }

	
	/**
	 * Cancels the running task and drops all queued requests; pendingSet, a view of the queue,
	 * empties with it.
	 */
	public void cancelAll()
	{
		if(currentTask!=null)
		{
			currentTask.cancel();
		}
		if(requestQueue!=null)
		{
			requestQueue.clear();
		}
	}

	/**
	 * Sets released under the instance lock, so a task already rendering finishes first and later
	 * tasks skip rendering; then it unbinds all connectors and drops the singleton.
	 */
	public static void release()
	{
		if(instance!=null)
		{
			synchronized (instance) 
			{
				instance.released = true;
				instance.cancelAll();
				RendererConnector.releaseAll();
				instance = null;
			}
		}

	}
}
