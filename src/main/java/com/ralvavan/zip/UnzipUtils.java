package com.ralvavan.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.io.IOUtils;

/**
 * Helpers that copy an InputStream into a file, either through buffered streams or through NIO
 * channels.
 */
public class UnzipUtils {

	/**
	 * Use usual file IO to Copy the content of a file.
	 * The destination file will be created if it does not exist.
	 * 
	 */
	public static void copyFileFromApacheMethod(InputStream dataIS, File dest) throws IOException
	{
		// existence tests of file & directory
		if(!dest.exists())
		{
			// createNewFile fails if the parent directory is missing, so dest's directory must
			// already exist.
			dest.createNewFile();
		}

		BufferedInputStream is = null;
		BufferedOutputStream fileOut = null;
		
		try
		{
			is = new BufferedInputStream(dataIS);
			fileOut = new BufferedOutputStream(new FileOutputStream(dest));	
			
			IOUtils.copy(is, fileOut);
			fileOut.flush();
		}
		finally
		{
			if(fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the stream into dest through channels; both the source stream and the file are closed
	 * before returning.
	 */
	public static void copyFileFromNIOMethod(InputStream is, File dest) throws IOException
	{
        ReadableByteChannel src = null;
        FileChannel dst		    = null;
        
        // existence tests of file & directory
		if(!dest.exists())
		{
			dest.createNewFile();
		}
		
	    try
        {
            src = Channels.newChannel(is);
            dst = new FileOutputStream(dest).getChannel();
            fastChannelCopy(src, dst);
        }
	    finally
	    {
	        if(src != null)
	        {
	            src.close();
	        }
	        
	        if(dst != null)
	        {
	            dst.close();
	        }
	    }
	}
	
	/**
     * transfer bytes from one channel to another efficiently.
     */
    public static void fastChannelCopy( final ReadableByteChannel src, 
                                        final WritableByteChannel dest ) throws IOException
    {
        // The direct buffer is reused for every read; compact keeps any bytes left over from a
        // partial write.
        final ByteBuffer buffer = ByteBuffer.allocateDirect( 4 * 1024);
        
        while( src.read( buffer ) != -1 )
        {
            // prepare the buffer to be drained
            buffer.flip();
    
            // write to the channel, may block
            dest.write( buffer );
    
            // If partial transfer, shift remainder down
            // If buffer is empty, same as doing clear()
            buffer.compact();
        }
    
        // EOF will leave buffer in fill state
        buffer.flip();
    
        // make sure the buffer is fully drained.
        while( buffer.hasRemaining() )
        {
            dest.write( buffer );
        }
    }
}
