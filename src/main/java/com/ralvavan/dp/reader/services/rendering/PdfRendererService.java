/*
 * Serves PDF rendering behind the IPdfRenderer binder that onBind returns, so clients render pages
 * through the stub. openDocument passes the key and path to InputStreamFactory. Each render first
 * reopens the document through the PdfContainerNewLib singleton and then draws into a bitmap.
 * onDestroy releases the InputStreamFactory state.
 */
package com.ralvavan.dp.reader.services.rendering;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class PdfRendererService extends Service{

    /**
     * One stub instance is shared by all bound clients; its methods run on whichever thread
     * delivers the call.
     */
    protected IPdfRenderer.Stub rendererStub = new IPdfRenderer.Stub() {
        @Override
        public Bitmap renderPage(String documentPath, int pageIndex, int rectLeft, int rectTop, int rectRight,
                int rectBottom, float requestedWidth, float requestedHeight) throws RemoteException{
        	
        	// Returns null when the file is missing or any exception occurs, which the Stub sends
        	// back as the zero flag.
        	Bitmap bitmap = null;
            try{
                File file = new File(documentPath);    
            	if(file.exists()){           		
            		PdfContainerNewLib.getInstance().open(documentPath);
            		// The bitmap is sized rectRight by rectBottom, so a rect of (10, 20, 300, 400)
            		// gives a 300x400 bitmap whatever the left and top values.
            		bitmap = Bitmap.createBitmap(rectRight, rectBottom, Bitmap.Config.ARGB_8888);
            		bitmap = PdfContainerNewLib.getInstance().getPageBitmap(bitmap, pageIndex, rectLeft, rectTop, rectRight,
            				rectBottom, requestedWidth, requestedHeight);
            		
            	}
             }
             catch (Exception e) 
             {
            	 e.printStackTrace();
             }finally
             {
            	 IOUtils.closeQuietly((OutputStream) null);
             }
            return bitmap;
        }

		@Override
		public void openDocument(String key, String path) throws RemoteException {
			// Hands the path and key to InputStreamFactory; the render methods below do not read
			// them directly.
			InputStreamFactory.getInstance(path, key);
		}
		
    	@Override
    	public void renderToFile(final String documentPath, String path, int pageIndex, int width, int height) throws RemoteException {
    		long startTime = System.currentTimeMillis();
    		Log.e("Debug", "Start rendering "+documentPath);
    		Bitmap bitmap = null;	
    		FileOutputStream out = null;
    		
    		try{
    			File f = new File(documentPath);
            	 if(f.exists()){
             		PdfContainerNewLib.getInstance().open(documentPath);
             		
             		// Takes a cached bitmap of the same size when there is one and returns the
             		// result to the cache after writing, so repeated previews of one size can skip
             		// new allocations.
             		bitmap = ReusedBitmapCache.getInstance().remove(width, height);
             		if(bitmap == null){
                 		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
             		}
             		bitmap = PdfContainerNewLib.getInstance().getPageBitmap(bitmap, pageIndex, 0, 0, width, height);
             		if(bitmap!=null){
                    		out = new FileOutputStream(path);
                    		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
             		}
             		ReusedBitmapCache.getInstance().add(bitmap);
            	 }
             }
             catch (Exception e) 
             {
            	 e.printStackTrace();
             }finally
             {
            	 // closeQuietly accepts null, which covers the paths where no file was opened.
            	 IOUtils.closeQuietly(out);
             }
    		Log.e("Debug", "Rendered in: "+(System.currentTimeMillis()-startTime)+"ms");
    	}
    };
    
	@Override
	public IBinder onBind(Intent intent) {
		return rendererStub;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
            super.onDestroy();
            // Releases the InputStreamFactory state when the service is torn down.
            InputStreamFactory.release();
    }
}
