/*
 * Checks a package directory against an expected hash on a background thread and reports the
 * outcome on the UI thread. doInBackground builds two MD5 fingerprints of the directory's files
 * and salts each with the app's package name and hashSalt. The check passes if either salted
 * fingerprint equals expectedHash. onPostExecute then forwards the Boolean to the
 * HashCheckListener. An I/O error leaves no fingerprints, so the result is false.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.crypto.CryptoUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PackageHashTask extends AsyncTask<Void, Void, Boolean>
{
    private Context     context;
    private HashCheckListener listener;
    private String      directoryPath;
    private String      expectedHash;
    private String      hashSalt;

    public PackageHashTask(Context context, HashCheckListener listener, String directoryPath, String hashSalt, String expectedHash)
    {
        this.context = context;
        this.listener = listener;
        this.directoryPath = directoryPath;
        this.hashSalt = hashSalt;
        this.expectedHash = expectedHash;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return checkPackageHash(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        notifyResult(result);
    }

    /**
     * Files with these extensions are hashed in full; all others only up to their first 40960
     * bytes. The entries carry the leading dot, so they match only an extension given in that
     * form.
     */
    final private static List<String> EXTENSIONS = new ArrayList<String>(Arrays.asList(new String[]{".proj", ".xml"}));

    private Boolean checkPackageHash(Void... unused)
    {
        // Listed files with exactly these names are skipped.
        List<String> ignoredDirs = new ArrayList<String>();
        ignoredDirs.add(".nomedia");
        ignoredDirs.add(".readerpersistence");

        List<String> computeDirectoryHashes = computeDirectoryHashes(directoryPath, ignoredDirs);
        
        boolean verified = false;
        for (String compute : computeDirectoryHashes)
        {
            // An empty expectedHash never verifies. With no fingerprints (the path is not a
            // directory, or an I/O error occurred) the loop doesn't run and the result stays
            // false.
            verified = (computePackageHash(context, hashSalt, compute).equals(expectedHash) && expectedHash.length() > 0);
            if (verified)
                break;
        }

        return verified;
    }

    private List<String> computeDirectoryHashes(String path, List<String> ignoredDirs)
    {
        // hash(full directory MD5)
        // hash(sorted md5 pieces)
        List<String> hashes = new ArrayList<String>();

        List<String> hashesList = new ArrayList<String>();

        File root = new File(path);

        byte[] buffer = new byte[4096 * 10];

        try
        {
            if (root.isDirectory())
            {
                // The filter admits only directories whose names don't start with a dot; which
                // files are returned is up to FileUtils.
                List<File> files = FileUtils.listFiles(root, null, new FileFilter() {

					@Override
					public boolean accept(File namedDir) {
                        return namedDir.isDirectory() && !namedDir.getName().startsWith(".");
					}
				}, true);
                // Sorting gives a fixed order, so the first fingerprint, built by concatenating
                // digests in this order, is the same on every run.
                Collections.sort(files);

                StringBuilder sb = new StringBuilder();
                StringBuilder bigString = new StringBuilder();

                for (File file : files)
                {
                    if (ignoredDirs != null && ignoredDirs.contains(file.getName()))
                        continue;

                    sb.setLength(0);

                    InputStream inputStream = null;
                    try
                    {
                        inputStream = InputStreamFactory.getInstance().createInputStream(file.getAbsolutePath());

                        byte[] buf = null;
                        // Example: a 200,000-byte .xml is read into a 200,000-byte array. A
                        // 100,000-byte image uses the shared 40960-byte buffer. A 1,000-byte image
                        // gets its own 1,000-byte array, so no bytes left from an earlier file
                        // enter its digest.
                        if (EXTENSIONS.contains(FileUtils.getExtension(file))) {
                            buf = new byte[(int)file.length()];
                            inputStream.read(buf);
                        }
                        else
                        {
                            int bigger = Math.min((int)file.length(), 4096 * 10);
                            if (bigger < 4096 * 10)
                                buf = new byte[bigger];
                            else
                                buf = buffer;

                            inputStream.read(buf);

                         }

                        String md5Temp = CryptoUtils.md5(buf);

                        sb.append(md5Temp);
                        bigString.append(sb.toString());

                        hashesList.add(sb.toString());
                    }
                    finally
                    {
                        // Closed for each file. An IOException still propagates to the outer catch
                        // and abandons the whole computation.
                        IOUtils.closeQuietly(inputStream);
                    }
                }

                // The second fingerprint sorts the per-file digests first, so it doesn't depend on
                // file order at all.
                Collections.sort(hashesList);
                StringBuilder sb2 = new StringBuilder();
                for (String str : hashesList)
                    sb2.append(str);

                // Index 0 is the path-ordered fingerprint and index 1 the digest-ordered one. Both
                // are added only after every file has been read.
                hashes.add(MD5.getHashString(bigString.toString()));
                hashes.add(MD5.getHashString(sb2.toString()));
            }
        }
        catch (IOException e)
        {
            Log.e("Manifest", "Error when create Package hash : " + e.getMessage());
        }

        return hashes;
    }

    private String computePackageHash(Context context, String hashSalt, String directoryHash)
    {
        // The compared value is the MD5 of the package name, then the salt, then the directory
        // fingerprint, joined with no separator.
        String str = context.getPackageName() + hashSalt + directoryHash;
        return MD5.getHashString(str);
    }


    protected void notifyResult(Boolean result)
    {
        // Reached from onPostExecute. The listener step is skipped when no listener was given.
        super.onPostExecute(result);
        notifyListener(result);
    }

    public void notifyListener(final boolean res)
    {
        if (listener != null)
            listener.onHashChecked(res);
    }

    public interface HashCheckListener
    {
        public abstract void onHashChecked(boolean checked);
    }
}
