/*
 * Wraps one shared set of native PDF handles reached through EMBJavaSupport. It opens a decrypted
 * document, loads pages on demand, renders them into Android bitmaps, and exposes per-page text,
 * coordinate conversion and search. open() gets decrypted data from InputStreamFactory, loads the
 * document, sizes the per-page handle arrays through CountPages and notifies registered listeners
 * before and after loading. Page handles and text page handles sit in parallel arrays indexed by
 * page, are 0 until first use, and are filled by InitPage and initTextPage. close() releases the
 * find handle, then text pages, pages, the document and the file handle, in that order.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.FoxitPDFTextHolder;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.SegmentHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.toBeContinuedException;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfContainerNewLib {
	
    private static String TAG = "pdfContainer";
	/**
	 * Static, so every caller of getExecutor queues work on the same single thread.
	 */
	protected static final IExecutor _executor = new SingleThreadExecutor();
	
    /**
     * Starts true and is cleared by close() once it has released an open document, so finalize
     * does not run close a second time.
     */
    private boolean cleanUpFlag = true;

    /**
     * Native handle from FSFileReadAlloc; 0 means none, and isValid needs both this and docHandle
     * to be non-zero.
     */
    private int fileAccessHandle = 0;

    private int docHandle = 0;

    /**
     * Text page handle per page index, 0 until initTextPage loads it; CountPages allocates it with
     * pageCount entries.
     */
    private int[] TextPageHandles = null;

    /**
     * 0 means not counted yet, so the next CountPages queries the document again and allocates
     * both handle arrays afresh.
     */
    protected int pageCount = 0;

    /**
     * Set only when InitPage creates a new page handle, not when it reuses a cached one.
     */
    protected int currentIndex = 0;

    private boolean pdfDocumentOpened = false;

    private boolean _pageInit = false;
    
    /**
     * Notified from open(); registerListener skips duplicates.
     */
    private List<PDFLoadingListener> _listeners;
    
    /**
     * Native memory pool size in bytes: 48 * 1024 * 1024 = 50,331,648. resetMemory repeats the
     * literal instead of reading this field.
     */
    public static int INITIAL_MEMORY = 48 * 1024 * 1024;
    
    private String pdfPath;
		
	/**
	 * The JVM creates sInstance once, when this nested class is first used by getInstance or
	 * releaseInstance.
	 */
	private static class PdfContainerHolder
	{
		static private PdfContainerNewLib sInstance = new PdfContainerNewLib();
	}
	
	/**
	 * Initialises the fixed memory pool, then the library, then unlocks it. License and parameter
	 * failures are only printed, so the instance is still created.
	 */
	protected PdfContainerNewLib()
	{
		try {
			_listeners = new ArrayList<PdfContainerNewLib.PDFLoadingListener>();
			EMBJavaSupport.FSMemInitFixedMemory(INITIAL_MEMORY);
			EMBJavaSupport.FSInitLibrary(0);
			EMBJavaSupport.FSUnlock("YOUR_SERIAL_NUMBER", "YOUR_LICENSE_KEY");

		} catch (invalidLicenseException e) {
			e.printStackTrace();
		} catch (parameterException e) {
			e.printStackTrace();
		} 
	}
	
	public static IExecutor getExecutor()
	{
		return _executor;
	}

	/**
	 * pageHandles[index] is read directly, so the page must already be loaded. The page-space
	 * rectF is mapped to device space for the given origin, size and rotation, and the result is
	 * returned as r.
	 */
	public synchronized EMBJavaSupport.RectangleF convertRectFFromPageToDevice(int index, int startX, int startY, int sizeX, int sizeY, int nRotate, RectF rectF)
	{
		final EMBJavaSupport.RectangleF r = EMBJavaSupport.RectangleF.fromRectF(rectF);
		EMBJavaSupport.FPDFPagePageToDeviceRectF(this.pageHandles[index], startX, startY, sizeX, sizeY, nRotate, r);
		return r;
	}
	
	/**
	 * Copies the device rectangle into the native type and converts it to page space with the same
	 * origin, size and rotation used for rendering. It then counts the text segments inside it.
	 * Any exception yields -1.
	 */
	public synchronized int countSegment(Rect rect, int page, int startX, int startY, int sizeX, int sizeY, int nRotate)
	{
		int count = -1;
		try {
			initTextPage(page);
			
			EMBJavaSupport.Rectangle rectangle = new EMBJavaSupport.Rectangle();
			rectangle.left = rect.left;
			rectangle.right = rect.right;
			rectangle.bottom = rect.bottom;
			rectangle.top = rect.top;

			EMBJavaSupport.FPDFPageDeviceToPageRect(pageHandles[page], startX, startY, sizeX, sizeY, nRotate, rectangle);
			count = EMBJavaSupport.FPDFTextCountBoundedSegments(TextPageHandles[page], rectangle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Returns the smallest x when xOry is exactly "x", otherwise the smallest y, including when
	 * xOry is null. first seeds min from the first point, so negative values work, and an empty
	 * array gives 0. Example: (3,5) and (1,-2) with "x" give 1, and with null give -2.
	 */
	private float getMin(PointF[] pts, String xOry) 
	{ 
		float value = 0,
		    min = 0; 
		boolean first = true; 
		 
		for (PointF f : pts)
		{
			if (xOry == null || !xOry.equals("x")) 
			{ 
				if (first || f.y < min) 
				{ 
					value = f.y; 
					min = value; 
					first = false; 
				} 
			} 
			else 
			{ 
				if (first || f.x < min) 
				{ 
					value = f.x; 
					min = value; 
					first = false; 
				} 
			} 
		} 
		 
		return min; 
	}

	/**
	 * Mirror of getMin. Example: (3,5) and (1,-2) with "x" give 3, and with "y" give 5. An empty
	 * array gives 0.
	 */
	private float getMax(PointF[] pts, String xOry) 
	{ 
		float value = 0, 
		    max = 0; 
		boolean first = true; 
		 
		for (PointF f : pts) { 
		    if (xOry == null || !xOry.equals("x")) { 
		        if (first || f.y > max) { 
		            value = f.y; 
		            max = value; 
		            first = false; 
		        } 
		    } else { 
		        if (first || f.x > max) { 
		            value = f.x; 
		            max = value; 
		            first = false; 
		        } 
		    } 
		} 
		 
		return max; 
	}

	/**
	 * Reads segment number count from the text page; countSegment loads that text page. Any
	 * exception returns null instead of a partly filled segment.
	 */
	public synchronized SegmentHelper.Segment getSegment(int index, int count)
	{
		SegmentHelper.Segment seg = null;
		
		try {
			seg = new SegmentHelper.Segment();
			EMBJavaSupport.FPDFTextGetBoundedSegment(TextPageHandles[index], count, seg);
		} catch (Exception e) {
			e.printStackTrace();
			seg = null;
		}
		
		return seg;
	}
	
	/**
	 * Converts _rectFFox in place. initTextPage first makes sure the page handle exists and is
	 * parsed.
	 */
	public synchronized void convertRectFFromDeviceToPage(int index, int startX, int startY, int sizeX, int sizeY, int nRotate, EMBJavaSupport.RectangleF _rectFFox)
	{
		initTextPage(index);
		EMBJavaSupport.FPDFPageDeviceToPageRectF(pageHandles[index], startX, startY, sizeX, sizeY, nRotate, _rectFFox);
	}

	/**
	 * Uses contains first, so a listener registered twice is notified once.
	 */
	public synchronized void registerListener(PDFLoadingListener listener)
	{
		if (!this._listeners.contains(listener))
			this._listeners.add(listener);
	}
	
	public synchronized void unregisterListener(PDFLoadingListener listener)
	{
		this._listeners.remove(listener);
	}
	
	public static PdfContainerNewLib getInstance()
	{
		return PdfContainerHolder.sInstance;
	}
	
	public synchronized boolean isPdfDocumentOpened()
	{
		return this.pdfDocumentOpened;
	}
	
	public synchronized String getPDFPath()
	{
		return this.pdfPath;
	}
	
	/**
	 * Does nothing when the file is missing. If a different non-empty path is open, that document
	 * is closed first. Reopening the same path while it is open keeps the existing handles and
	 * skips loading and notification.
	 */
	public synchronized void open(String pdfFilePath)
	{
		File f = new File(pdfFilePath);
		if (f.exists()) {
			
			if (pdfDocumentOpened)
			{
				if (!TextUtils.isEmpty(pdfPath) && !pdfPath.equals(pdfFilePath))
					close();
			}
			
			if (!pdfDocumentOpened) {
				
				// pdfDocumentOpened is false here, so listeners receive false. After close(), the
				// old path is null because close clears pdfPath.
				openning(pdfPath, pdfFilePath, pdfDocumentOpened);
				
				this.pdfPath = pdfFilePath;
								
				try {
					// The decrypted bytes, plus the encrypted size and offset, go to the native
					// decryptor before the file handle is allocated. A null buffer is passed as an
					// empty array.
					byte[] pdfBuffer = InputStreamFactory.getInstance().getPdfDecryptedData(this.pdfPath);
					
					int sizeOfDecrypted = InputStreamFactory.getInstance().getResultSizeDecryptedOf(this.pdfPath);
					int sizeOfCrypted = InputStreamFactory.getInstance().getSizeCryptedOf(this.pdfPath);
					int offsetCrypted = InputStreamFactory.getInstance().getPdfOffsetCrypted(this.pdfPath);
					
					try {
						EMBJavaSupport.FPDFInitPdfDecrypt(pdfBuffer == null ? new byte[0] : pdfBuffer, offsetCrypted, sizeOfCrypted, sizeOfDecrypted);
					} catch (parameterException e) {
						e.printStackTrace();
					}
					
					// If this throws memoryException, fileAccessHandle keeps its previous value,
					// which is 0 after close().
					fileAccessHandle = EMBJavaSupport.FSFileReadAlloc(this.pdfPath);
				} catch (memoryException e) {
					e.printStackTrace();
				}

				try {
					// Loads with an empty password. On success, CountPages sizes the handle arrays
					// before listeners hear onDocumentLoaded. On failure, the file handle is
					// released, both handles are zeroed, the message is logged and the document
					// stays marked closed.
					docHandle = EMBJavaSupport.FPDFDocLoad(fileAccessHandle, "");
					pdfDocumentOpened = true;
					CountPages();
					loaded(this.pdfPath);
				} catch (Exception e) {
					EMBJavaSupport.FSFileReadRelease(fileAccessHandle);
					docHandle = 0;
					fileAccessHandle = 0;
					postToLog(e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs with the lock held by open(), so listeners must not expect another thread to reach this
	 * object meanwhile.
	 */
	private void loaded(String path) {
		for (PDFLoadingListener listener : this._listeners)
			listener.onDocumentLoaded(path);		
	}
	
	private void openning(String oldDocument, String future, boolean isOpen) {
		for (PDFLoadingListener listener : this._listeners)
			listener.onBeforeLoading(oldDocument, future, isOpen);		
	}

	/**
	 * Creates the page handle only when the slot is 0, but restarts parsing every time a handle
	 * exists, even a cached one. Parse failures are logged and not rethrown. Needs pageHandles to
	 * be allocated, which CountPages does.
	 */
	protected synchronized void InitPage(int index) {
		if (pageHandles[index] == 0) {
			try {
				pageHandles[index] = EMBJavaSupport.FPDFPageLoad(docHandle, index);
				currentIndex = index;
			} catch (parameterException e) {
				e.printStackTrace();
			}
		}

		if (pageHandles[index] != 0) {

			try {
				EMBJavaSupport.FPDFPageStartParse(pageHandles[index], 0, 0);
			} catch (memoryException e) {
				postToLog(e.getMessage());
			} catch (parameterException e) {
				postToLog(e.getMessage());
			} catch (statusException e) {
				postToLog(e.getMessage());
			} catch (toBeContinuedException e) {
				postToLog(e.getMessage());
			}
		}
	}

    /**
     * Releases native handles when the object is collected without an explicit close.
     */
    @Override
	protected synchronized void finalize() {
		if (cleanUpFlag) {
			close();
		}
	}

	/**
	 * Native page handle per page index, 0 until InitPage; null until CountPages runs for an
	 * opened document.
	 */
	protected int[] pageHandles;

	/**
	 * Creates a native bitmap of bmpX by bmpY in format 7, fills it with colour 0, renders into it
	 * and returns its buffer. Any caught exception gives null. The size arguments are products
	 * truncated to int, for example gflag 612 and zoom 1.5 give 918.
	 */
	private byte[] RenderPage(int index, int startX, int startY, float zoom, float rotation, int gflag, int orientation, int bmpX, int bmpY) {

		byte[] objBuffer = null;

		try {

			int bitmapHandler = EMBJavaSupport.FSBitmapCreate(bmpX, bmpY, 7, null, 0);

			EMBJavaSupport.FSBitmapFillColor(bitmapHandler, 0);

			EMBJavaSupport.FPDFRenderPageStart(
					bitmapHandler, 
					pageHandles[index], 
					startX, 
					startY,
					(int) (gflag * zoom),
					(int) (orientation * rotation),
					0, 
					130, 
					null, 
					0);

			objBuffer = EMBJavaSupport.FSBitmapGetBuffer(bitmapHandler);

		} catch (memoryException e) {
			postToLog(e.getMessage());
		} catch (parameterException e) {
			postToLog(e.getMessage());
		} catch (errorException e) {
			e.printStackTrace();
		} catch (toBeContinuedException e) {
			e.printStackTrace();
		} catch (statusException e) {
			e.printStackTrace();
		}

		return objBuffer;
	}

	/**
	 * Renders straight into the Android bitmap. The size arguments are gflag*zoom and
	 * orientation*rotation truncated to int. Native exceptions propagate to the caller.
	 */
	private void RenderPage(Bitmap bitmap, int index, int startX, int startY, float zoom, float rotation,
			int gflag, int orientation, int bmpX, int bmpY, int alphaAnnotations)
					throws memoryException, parameterException, errorException,
					toBeContinuedException, statusException {


		EMBJavaSupport.FPDFRenderPageStartWithBitmap(bitmap, pageHandles[index], startX, startY, (int) (gflag * zoom),
				(int) (orientation * rotation), 0,
				130,
				null, 0, alphaAnnotations);

	}

	private void postToLog(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Only acts on an open document. pageCount returns to 0 so the next CountPages allocates new
	 * handle arrays.
	 */
	public synchronized void close() {
		if (pdfDocumentOpened)
		{
			pageCount = 0;
			pdfPath = null;
			pdfDocumentOpened = false;
			_pageInit = false;
			
			// The find handle is started on a text page handle, so it is closed before the text
			// pages are.
			CloseFindHandler();
			
			if(TextPageHandles!=null){
                for(int i = 0; i < TextPageHandles.length; i++){
                    if(TextPageHandles[i] != 0){
                        EMBJavaSupport.FPDFTextCloseTextPage(TextPageHandles[i]);
                        TextPageHandles[i] = 0;
                    }
                }
            }
			for(int i = 0; i < pageHandles.length; i++){
                if (pageHandles[i] != 0) {
                    try {
						EMBJavaSupport.FPDFPageClose(pageHandles[i]);
					} catch (parameterException e) {
						e.printStackTrace();
					}
                }
            }

			// The document is closed only when a file handle also exists, matching the pair that
			// open() creates.
			if (fileAccessHandle != 0 && docHandle != 0) {
				try {
					EMBJavaSupport.FPDFDocClose(docHandle);
					docHandle = 0;
				} catch (parameterException e) {
					e.printStackTrace();
				}
			}
			if (fileAccessHandle != 0) {
				EMBJavaSupport.FSFileReadRelease(fileAccessHandle);
				fileAccessHandle = 0;				
			}
			cleanUpFlag = false;
		}
	}

	public synchronized boolean isValid() {
		return (fileAccessHandle != 0 && docHandle != 0) ? true : false;
	}

	/**
	 * Not synchronized itself; open() calls it under the lock. If the native count throws,
	 * pageCount stays 0 and both arrays are empty.
	 */
	public int CountPages() {

		if (pageCount != 0) {

			return pageCount;

		} else if (docHandle != 0) {

			try {
				pageCount = EMBJavaSupport.FPDFDocGetPageCount(docHandle);
			} catch (parameterException e) {
				e.printStackTrace();
			} catch (memoryException e) {
				e.printStackTrace();
			}

			pageHandles = new int[pageCount];
			TextPageHandles = new int[pageCount];

			return pageCount;

		} else {

			return 0;

		}
	}

	/**
	 * Loads the page on first use and returns its native width and height.
	 */
	public synchronized Constants.Size GetPageSize(int index) {

		if (pageHandles[index] == 0) {
			InitPage(index);
		}

		return new Constants.Size(EMBJavaSupport.FPDFPageGetSizeX(pageHandles[index]),
				EMBJavaSupport.FPDFPageGetSizeY(pageHandles[index]));

	}

	/**
	 * Same as the full overload with alphaAnnotations 0.
	 */
	public synchronized Bitmap getPageBitmap(Bitmap bitmap, int index, int startX, int startY, int bmpX, int bmpY, float zoom, float rotation) throws Exception
	{
		return getPageBitmap(bitmap, index, startX, startY, bmpX, bmpY, zoom, rotation, 0);
	}
	
	/**
	 * Creates an ARGB_8888 bitmap when none is given. It renders with the page width as gflag and
	 * the page height as orientation, so a 612-wide page at zoom 2 passes 1224. It returns null
	 * when the page size is not positive. IllegalArgumentException is wrapped, and native
	 * exceptions propagate.
	 */
	public synchronized Bitmap getPageBitmap(Bitmap bitmap, int index, int startX, int startY, int bmpX, int bmpY, float zoom, float rotation, int alphaAnnotations) throws Exception {

		Bitmap _bitmap;
		if(bitmap == null)
		{
			_bitmap = Bitmap.createBitmap(bmpX, bmpY, Bitmap.Config.ARGB_8888);
		}
		else
			_bitmap = bitmap;

		if (pageHandles[index] == 0) {
			InitPage(index);
		}
		
		try {
			
			final Constants.Size pageSize = GetPageSize(index);

			if (pageSize.width > 0 && pageSize.height > 0) {

				RenderPage(_bitmap, index, startX, startY, zoom, rotation, (int) pageSize.width, (int) pageSize.height, bmpX, bmpY, alphaAnnotations);

			} else {

				_bitmap = null;
				
			}

		} catch (IllegalArgumentException e) {
			throw new Exception(e);
		}

		return _bitmap;
	}

	/**
	 * Passes zoom 1, rotation 1 and bmpX and bmpY as gflag and orientation, so the size arguments
	 * equal the bitmap size. alphaAnnotations is 255. Returns null for a page without positive
	 * size.
	 */
	public synchronized Bitmap getPageBitmap(Bitmap bitmap, int index, int startX, int startY, int bmpX, int bmpY)
			throws Exception {

		if (pageHandles[index] == 0) {
			InitPage(index);
		}

		try {
			
			final Constants.Size pageSize = GetPageSize(index);
			if (pageSize.width > 0 && pageSize.height > 0) {
				RenderPage(bitmap, index, startX, startY, 1, 1, bmpX, bmpY, bmpX, bmpY, 255);

			} else {

				bitmap = null;
			}

		} catch (IllegalArgumentException e) {
			throw new Exception(e);
		}

		return bitmap;
	}

	/**
	 * Destroys the library and its memory pool, then rebuilds them in the same order as the
	 * constructor, with the same pool size.
	 */
	public static synchronized void resetMemory() {
		EMBJavaSupport.FSDestroyLibrary();
		EMBJavaSupport.FSMemDestroyMemory();

		try {
			EMBJavaSupport.FSMemInitFixedMemory(48 * 1024 * 1024);
			EMBJavaSupport.FSInitLibrary(0);
			EMBJavaSupport.FSUnlock("YOUR_SERIAL_NUMBER", "YOUR_LICENSE_KEY");

		} catch (parameterException e) {
			e.printStackTrace();
		} catch (invalidLicenseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * TEXT SEARCHING PART
	 */
	
	String _searchingText;
    
	/**
	 * The text-search fields below are shared by every search call on the singleton.
	 */
	private int nFileRead = 0;

    private int nPDFDocHandler = 0;
    
    private String strFindWhat = "bos";

    /**
     * Native find handle, 0 when no search is running; CloseFindHandler resets it.
     */
    private int nFindHandler = 0;
    
    private boolean bFindFirst = true;

    /**
     * Character index of the latest match, read from the find handle.
     */
    private int nCurFindIndex = -1;
    
    private int nFindRects = -1;
    
    /**
     * Rectangles of the latest match; getRects() returns this array.
     */
    private RectF[] rcFind = null;
	
	/**
	 * Only clears listeners; native handles and the open document are untouched. Referencing the
	 * holder creates the instance if it does not exist yet.
	 */
	public static void releaseInstance()
	{
		if (PdfContainerHolder.sInstance != null)
			PdfContainerHolder.sInstance._listeners.clear();
	}
	
	public interface PDFLoadingListener
	{
		public void onBeforeLoading(String oldDocument, String future, boolean pdfIsOpened);
		public void onDocumentLoaded(String file);
	}
	
	/**
	 * Allocates a new ARGB_8888 bitmap and renders at zoom 1 and rotation 1.
	 */
	public synchronized Bitmap getPageBitmap(int index, int startX, int startY, int bmpX, int bmpY)
			throws Exception {
		
		Bitmap bitmap = Bitmap.createBitmap(bmpX, bmpY, Bitmap.Config.ARGB_8888);

		return getPageBitmap(bitmap, index, startX, startY, bmpX, bmpY, 1, 1);
	}

	int numPage = -1;

	boolean save = true;

	/**
	 * Loads and parses the page first, because the text page is built from its page handle. If the
	 * array is null, it is allocated with pageCount entries. Failures are printed and leave the
	 * slot at 0.
	 */
	public void initTextPage(int pageIndex) {
		InitPage(pageIndex);

		if (this.TextPageHandles == null)
			this.TextPageHandles = new int[this.pageCount];
		
		try {
	
			if (this.TextPageHandles[pageIndex] == 0)
				this.TextPageHandles[pageIndex] = EMBJavaSupport.FPDFTextLoadPage(pageHandles[pageIndex]);
	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when loading or counting throws.
	 */
	public int getRectCount(int index, int offsetIndex, int count) {
		int rects = -1;
		 
		try {
			 
			 initTextPage(index);
			 int txtHandle = TextPageHandles[index];

			 rects = EMBJavaSupport.FPDFTextCountRects(txtHandle, offsetIndex, count);
			 		
		} catch (Exception e) {
		
			e.printStackTrace();
		}

		return rects;
	}
	
	/**
	 * getCharCount returns -1 on failure and 0 for an empty page, and both give "".
	 */
	public String getText(int index) 
	{	 
		initTextPage(index);
		
		return getCharCount(index) > 0 ? EMBJavaSupport.FPDFTextGetText(TextPageHandles[index], 0, getCharCount(index)) : "";
	}
	
	/**
	 * Leaves txt unchanged when the page has no characters or counting failed.
	 */
	public void getTextInfo(int index, FoxitPDFTextHolder txt) 
	{	 
		initTextPage(index);
		
		if (getCharCount(index) > 0)
		{
			try {
				txt.setWholeText(EMBJavaSupport.FPDFTextGetUnicodeArray(TextPageHandles[index]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns "" when anything throws.
	 */
	public String getText(int index, int offsetIndex, int count) {

		String text = "";
		
		try {
			
			initTextPage(index);
			int txtHandle = TextPageHandles[index];

			text = EMBJavaSupport.FPDFTextGetText(txtHandle, offsetIndex, count);

		} catch (Exception e) {

			e.printStackTrace();
		}

		return text;
	}
	
	/**
	 * -1 signals a failure, which lets callers tell it apart from an empty page (0).
	 */
	public int getCharCount(int index) {

		int charCount = -1;

		try {

			initTextPage(index);
			int txtHandle = TextPageHandles[index];

			charCount = EMBJavaSupport.FPDFTextCountChars(txtHandle);
			
		} catch (Exception e) {

			e.printStackTrace();
		}


		return charCount;
	}

	/**
	 * Returns the rectangle in page space, or null on any exception, including a null native
	 * result.
	 */
	public RectF getRect(int index, int charIndex) { 
		EMBJavaSupport.RectangleF rectF = null;
		
		try
		{
			initTextPage(index);
			rectF = EMBJavaSupport.FPDFTextGetRect(TextPageHandles[index], charIndex);
			return new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
		}catch(Exception e)
		{
		}
		
		return null;
	}
	
	/**
	 * Maps the character rectangle to device space with rotation 0 and returns the native
	 * rectangle as a RectF. Returns null on any exception.
	 */
	public RectF getRect(int index, int charIndex, int startX, int startY, int sizeX, int sizeY) {
		EMBJavaSupport.RectangleF rectF = null;

		try {

			initTextPage(index);
			int txtHandle = TextPageHandles[index];

			rectF = EMBJavaSupport.FPDFTextGetRect(txtHandle, charIndex);

			EMBJavaSupport.FPDFPagePageToDeviceRectF(pageHandles[index], startX, startY, sizeX, sizeY, 0, rectF);

		} catch (Exception e) {

			e.printStackTrace();
			rectF = null;
		}

		return rectF;
	}

	/**
	 * Counts the rectangles for the character range, then fetches rectangles 0 to count-1 and maps
	 * each to device space with rotation 0. Returns null when the page has no text handle.
	 */
	public RectF[] getRects(int pageIndex, int offsetIndex, int count, int startX, int startY, int sizeX, int sizeY) {

		RectF[] rects = null;

		initTextPage(pageIndex);
		int txtHandle = TextPageHandles[pageIndex];

		if (txtHandle != 0) {

			int _n = EMBJavaSupport.FPDFTextCountRects(txtHandle, offsetIndex, count);

			rects = new RectF[_n];

			for (int i = 0; i < _n; i++) {

				EMBJavaSupport.RectangleF _rectF = EMBJavaSupport.FPDFTextGetRect(txtHandle, i);

				EMBJavaSupport.FPDFPagePageToDeviceRectF(pageHandles[pageIndex], startX, startY, sizeX, sizeY, 0, _rectF);

				rects[i] = _rectF;
			}
		}
		return rects;

	}
	
	/**
	 * Returns 0 only when a handle existed and the native close reported 0, otherwise -1.
	 * bFindFirst is reset in every case.
	 */
	public	synchronized int CloseFindHandler()
    {
    	int nResult = -1;
    	bFindFirst = true;
    	
    	if (nFindHandler != 0) 
    	{            	
    		int nRet = EMBJavaSupport.FPDFTextFindClose(nFindHandler);
    		
            nFindHandler = 0;

            if (nRet == 0)
            {
            	nResult = 0;
            }
    	}
    	
    	return nResult;
    }
	
	/**
	 * ret starts at 1, so the first result is read before any FindNext. The loop continues while
	 * FindNext returns 1. For each match at index 40 or similar, it counts the rectangles covering
	 * the pattern length from that index, maps them to device space and appends them. The find
	 * handle is closed before returning.
	 */
	public synchronized List<RectF> searchAll(int pageNumber, String ptn)
	{
		List<RectF> r = new ArrayList<RectF>();
		
		initTextPage(pageNumber);
		// A null or empty pattern is stored as "", so the rectangle count uses length 0; the raw
		// ptn still goes to FindStart.
		_searchingText = TextUtils.isEmpty(ptn) ? "" :  ptn;
		int txtHandle = TextPageHandles[pageNumber];
		
		if (txtHandle != 0) {

			nFindHandler = EMBJavaSupport.FPDFTextFindStart(txtHandle, ptn, 4L, 0);
			
			if (nFindHandler != 0)
			{
				// keep going as long as the find handler reports another match
				for (int ret = 1; ret == 1; ret = EMBJavaSupport.FPDFTextFindNext(nFindHandler))
				{
					nCurFindIndex = EMBJavaSupport.FPDFTextGetSchResultIndex(nFindHandler);
		            
		            if (nCurFindIndex >= 0 ) 
		            {	                
		                final int nWhatLength = _searchingText.length();
		                nFindRects = EMBJavaSupport.FPDFTextCountRects(txtHandle, nCurFindIndex, nWhatLength);
		                
		                if (nFindRects > 0) 
		                {
		                	rcFind = new RectF[nFindRects];
		                	
		                	for (int i = 0; i < nFindRects; i++) 
		                	{
		                		EMBJavaSupport.RectangleF _rectF = EMBJavaSupport.FPDFTextGetRect(txtHandle, i);

		                        // Origin 0,0 with the page's own size and rotation 0 gives device
		                        // coordinates at the page's unscaled size.
		                        EMBJavaSupport.FPDFPagePageToDeviceRectF(pageHandles[pageNumber], 0, 0, (int)GetPageSize(pageNumber).width, (int)GetPageSize(pageNumber).height, 0, _rectF);
		                        
		                        rcFind[i] = new RectF();
		                        rcFind[i].left = _rectF.left;
		                        rcFind[i].top = _rectF.top;
		                        rcFind[i].right = _rectF.right;
		                        rcFind[i].bottom = _rectF.bottom;
		                	}
		                	
		                	r.addAll(Arrays.asList(rcFind));
		                }
		            } 
				}
			}
		}
		
		CloseFindHandler();
		
		return r;
	}
	
	/**
	 * Starts a search and returns the rectangle count of the first match from FindNext. Returns 0
	 * when there is no text handle or the find cannot start.
	 */
	public	synchronized int SearchStart (int pageNumber, String ptn)
	    {      
	            initTextPage(pageNumber);
	            _searchingText = TextUtils.isEmpty(ptn) ? "" :  ptn;
	            int txtHandle = TextPageHandles[pageNumber];

				if (txtHandle != 0) {

	            	this.nFindHandler = EMBJavaSupport.FPDFTextFindStart(txtHandle, ptn, 4L, 0);
	            	if (this.nFindHandler != 0)
	            	{
	            		this.bFindFirst = false;
	            		return FindNext(pageNumber);
	            	}
				}
				
		        return 0;
	    }
	
	  /**
	   * Advances the find handle once and rebuilds rcFind for the new match in page space, with no
	   * device conversion. Returns the number of rectangles, or 0 when there is no handle or no
	   * match.
	   */
	  public	synchronized int FindNext (int pageNumber)
	    {
		  int nRetVal = 0;
		  
		  initTextPage(pageNumber);
          int txtHandle = TextPageHandles[pageNumber];

		  if (txtHandle != 0) {
		  
	            if (this.nFindHandler != 0) {
	           
	            	EMBJavaSupport.FPDFTextFindNext(this.nFindHandler);
	                EMBJavaSupport.FPDFTextGetText(txtHandle, 0, 100);
	                nCurFindIndex = EMBJavaSupport.FPDFTextGetSchResultIndex(this.nFindHandler);
		            
		            if (nCurFindIndex >= 0 ) 
		            {
		                final int nWhatLength = _searchingText.length();
		                nFindRects = EMBJavaSupport.FPDFTextCountRects(txtHandle, nCurFindIndex, nWhatLength);
		                rcFind = new RectF[nFindRects];
		                
		                for (int i = 0; i < nFindRects; i++) 
		                {
		                	new EMBJavaSupport.RectangleF();
		                	EMBJavaSupport.RectangleF _rectF = EMBJavaSupport.FPDFTextGetRect(txtHandle, i);
		                        
		                        rcFind[i] = new RectF();
		                        rcFind[i].left = _rectF.left;
		                        rcFind[i].top = _rectF.top;
		                        rcFind[i].right = _rectF.right;
		                        rcFind[i].bottom = _rectF.bottom;
		                }
		                
		                nRetVal = nFindRects;
		            }
	        }
	                
	            	
	 }
	return nRetVal;}
	  
	/**
	 * Holds the result of the last FindNext or searchAll; null before any match.
	 */
	public RectF[] getRects()
	{
		return this.rcFind;
	}
	 
	/**
	 * Converts the point in place with rotation 0. On parameterException, the message is logged
	 * and point keeps its device values.
	 */
	public void deviceToPagePointF(int pageIndex, int startX, int startY, int sizeX, int sizeY, android.graphics.PointF point)
	{
		try {
			EMBJavaSupport.PointF _point = new EMBJavaSupport.PointF(point.x, point.y);
			EMBJavaSupport.FPDFPageDeviceToPagePointF(pageHandles[pageIndex], startX, startY, sizeX, sizeY, 0, _point);
			
			point.x = _point.x;
			point.y = _point.y;
			
		} catch (parameterException e) {
			postToLog(e.getMessage());
		}
	}
	
	/**
	 * Converts the point in place with rotation 0. Needs the page handle to exist, since nothing
	 * here loads it.
	 */
	public void pagePointToDevicePoint(int pageIndex, int startX, int startY, int sizeX, int sizeY, android.graphics.Point point)
	{
			EMBJavaSupport.Point _point = new EMBJavaSupport.Point(point.x, point.y);
			EMBJavaSupport.FPDFPagePageToDevicePoint(pageHandles[pageIndex], startX, startY, sizeX, sizeY, 0, _point);
			
			point.x = _point.x;
			point.y = _point.y;
	}
	
	public void pagePointToDevicePointF(int pageIndex, int startX, int startY, int sizeX, int sizeY, android.graphics.PointF point)
	{
			EMBJavaSupport.PointF _point = new EMBJavaSupport.PointF(point.x, point.y);
			EMBJavaSupport.FPDFPagePageToDevicePointF(pageHandles[pageIndex], startX, startY, sizeX, sizeY, 0, _point);
			
			point.x = _point.x;
			point.y = _point.y;
	}
	
	/**
	 * Returns null for code 0. The text page must already be loaded, since this does not call
	 * initTextPage.
	 */
	private Character getCharAtIndex(int pageIndex, int index)
	{
		long l = EMBJavaSupport.FPDFTextGetUnicode(TextPageHandles[pageIndex], index);
		return l != 0 ? new Character((char)l) : null;
	}
	
	/**
	 * Uses default hit tolerances of 15 horizontally and 10 vertically.
	 */
	public int getCharIndex(int pageIndex, PointF point)
	{
		return getCharIndex(pageIndex, point, 15, 10);
	}
	
	public int getCharIndex(int pageIndex, PointF point, int toleranceX, int toleranceY)
	{
		initTextPage(pageIndex);
		return EMBJavaSupport.FPDFTextGetCharIndexAtPos(TextPageHandles[pageIndex], point.x, point.y, toleranceX, toleranceY);
	}

	/**
	 * Does not load the text page, so a prior text call on the page is needed for TextPageHandles
	 * to hold a handle.
	 */
	public Point getOrigin(int pageIndex, int charIndex)
	{
		EMBJavaSupport.Point pt = new EMBJavaSupport.Point();
		EMBJavaSupport.FPDFTextGetCharOrigin(TextPageHandles[pageIndex], charIndex, pt);
		
		return pt;
	}
	
	/**
	 * Loads the text page first, then fills a new box for charIndex in page space.
	 */
	public EMBJavaSupport.RectangleF getCharBox(int pageIndex, int charIndex)
	{
		EMBJavaSupport.RectangleF charBox = new EMBJavaSupport.RectangleF();
		initTextPage(pageIndex);
		
		EMBJavaSupport.FPDFTextGetCharBoxF(TextPageHandles[pageIndex], charIndex, charBox);
		
		return charBox;
	}
}
