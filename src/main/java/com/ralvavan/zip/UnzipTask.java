/*
 * Extracts a zip archive into a directory as a background task and reports progress through
 * publishProgress. process checks free space on external storage, runs the instance unzip with the
 * constructor's settings, and turns a false result into InsufficientSpaceException or
 * UnzipFailedException depending on how much space is left. The instance unzip first adds up entry
 * sizes into _totalByteFromZip, which later serves as the denominator for percentage progress. It
 * then extracts either straight into the target or into a "_tmp" sibling that is renamed onto the
 * target at the end. The static overloads copy only named entries into an existing directory, with
 * no progress or cancellation.
 */
package com.ralvavan.zip;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ralvavan.errors.InsufficientSpaceException;
import com.ralvavan.errors.UnzipFailedException;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * The String[] input is ignored by process, and its String result is null on every path that does
 * not throw.
 */
public class UnzipTask extends Task<String[], SimpleProgress, String>
{

    private Context _context;
    private String _zipPath;
    private String _targetPath;
    private boolean _deleteZipIfSuccess;
    /**
     * Filled by each unzip run and reset to 0 after a cancel or error.
     */
    private int _nbrTotalFilesFromZip = 0;
    private long _totalByteFromZip = 0l;
    /**
     * When true, entries are written straight into the target and nothing is deleted before or
     * after; when false, work happens in targetPath + "_tmp" and any existing target is replaced.
     */
    private boolean _keepTarget;

    /**
     * Serves both as the smallest buffered stream size and as the chunk size of every read.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteZipIfSuccess, boolean keepTarget)
    {
        _context = context;
        _zipPath = zipPath;
        _targetPath = targetPath;
        _deleteZipIfSuccess = deleteZipIfSuccess;
        _keepTarget = keepTarget;
    }
    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteZipIfSuccess)
    {
        // keepTarget defaults to false, so an existing target directory is replaced.
        this(context, zipPath, targetPath, deleteZipIfSuccess, false);
    }


    @Override
    protected String process(String[] inputs) throws Exception
    {

        if (_zipPath == null || _targetPath == null)
        {
            return null;
        }

        boolean result;

        File zipFile = new File(_zipPath);
        // File.length gives 0 for a missing file, so the check below then only needs more than 0
        // bytes free.
        long sizeOfFile = zipFile.length();

        // Free space is measured on the external storage directory and must be strictly greater
        // than the archive's compressed size.
        if (!isSpaceSDCardAvailable(sizeOfFile))
        {
            throw new InsufficientSpaceException(_context);
        }

        try
        {
            // Cancelling without a copy error still returns true here, so no exception follows a
            // cancel.
            result = unzip(_zipPath, _targetPath, _deleteZipIfSuccess, _keepTarget);
        }
        catch (FileNotFoundException e)
        {
            // Both handlers only print the trace and rethrow, so I/O failures reach the Task
            // unchanged instead of becoming UnzipFailedException.
            e.printStackTrace();
            throw e;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }

        // After a failed unzip, less than 50 MB left free leads to InsufficientSpaceException and
        // more leads to UnzipFailedException.
        if (!result)
        {
            // 50 * 1024 * 1024 = 52,428,800 bytes.
            if (!isSpaceSDCardAvailable(50 * 1024 * 1024))
            {
                throw new InsufficientSpaceException(_context);
            }
            else
            {
                throw new UnzipFailedException(_context);
            }
        }

        return null;
    }

    private boolean isSpaceSDCardAvailable(long sizeOfFile)
    {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        // Both values are already long, so the product cannot overflow int: 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000, above the int limit of 2,147,483,647.
        long availableSize = availableBlocks * blockSize;
        return (availableSize > sizeOfFile);
    }

    public void unzip(String zipPath, boolean deleteZipIfSuccess) throws FileNotFoundException, IOException {
        // The target is derived from the zip path, and the boolean result is discarded.
        unzip(zipPath, null, deleteZipIfSuccess, false);
    }

    /**
     * @param zipPath
     * @param targetPath
     * @param deleteZipIfSuccess
     * @param keepTarget
     * @return true if no error occurred while unzipping
     */
    public boolean unzip(String zipPath, String targetPath, boolean deleteZipIfSuccess, boolean keepTarget) throws FileNotFoundException, IOException {
        long first = SystemClock.uptimeMillis();

        try
        {
            // A ZipException here or later is caught at the bottom and becomes false; other
            // IOExceptions propagate to the caller.
            ZipFile zipFile = new ZipFile(zipPath);

            boolean unzipError = false;

            _nbrTotalFilesFromZip = zipFile.size();
            _totalByteFromZip = 0;
            Enumeration<? extends ZipEntry> sizeEnum = zipFile.entries();
            while (sizeEnum.hasMoreElements())
            {
                ZipEntry entry = sizeEnum.nextElement();
                // Sum of uncompressed sizes of all entries, directories included, used only for
                // the progress percentage.
                _totalByteFromZip += entry.getSize();
            }

            if (targetPath == null)
            {
                if (zipPath.lastIndexOf(".") != -1)
                {
                    // Example: "/sdcard/data/pack.zip" becomes "/sdcard/data/pack"; a path with no
                    // dot, such as "archive", becomes "archive_extr".
                    targetPath = zipPath.substring(0, zipPath.lastIndexOf("."));
                }
                else
                {
                    targetPath = zipPath + "_extr";
                }
            }

            File targetDir = new File(targetPath);
            // Example: "/sdcard/data/pack" gives "/sdcard/data/pack_tmp".
            String targetTmpPathString = targetPath + "_tmp";
            File tmpDir = new File(targetTmpPathString);
            File workingDir;
            if (keepTarget) workingDir = targetDir;
            else workingDir = tmpDir;

            // IF KEEPTARGET == FALSE
            if (!keepTarget)
            {
                if (tmpDir.exists())
                {
                    publishProgress(new SimpleProgress(_context.getString(com.ralvavan.utils.R.string.afutils_unzip_task_progress_rm_old), "", 0));
                    // A leftover temp tree from an earlier run is removed so its files do not mix
                    // into this extraction.
                    FileUtils.deleteDirectory(targetTmpPathString);
                }
                // mkdir creates only the last level, so the parent of the target must already
                // exist.
                tmpDir.mkdir();

                if (targetDir.exists())
                {
                    publishProgress(new SimpleProgress(_context.getString(com.ralvavan.utils.R.string.afutils_unzip_task_progress_rm_old), "", 0));
                    // The old target is deleted before extraction so the final rename has a free
                    // destination; its content is gone even if this run then fails.
                    FileUtils.deleteDirectory(targetPath);
                }
            }

            // With keepTarget false the marker file lands in the temp directory and moves with the
            // rename; a failure to create it is only logged.
            File createFile = new File(workingDir.getAbsolutePath(), ".nomedia");
            try
            {
                createFile.createNewFile();
            }
            catch (IOException e)
            {
                Log.w("UnzipTask", e.toString());
                Log.w("UnzipTask", "Failed creating .nomedia file");
            }

            publishProgress(new SimpleProgress(_context.getString(com.ralvavan.utils.R.string.afutils_unzip_task_progress_unziping), "", 0));

            long totalReadLong = 0l;
            // Holds the last published percentage, so progress is compared against what was
            // actually reported.
            float totalReadLongReporter = 0f;
            Enumeration<? extends ZipEntry> entryEnum = zipFile.entries();
            // The loop ends at the first copy error or on cancel, leaving the remaining entries
            // unextracted.
            while (entryEnum.hasMoreElements() && !isCancelled() && !unzipError)
            {

                ZipEntry clCurrentCpm = entryEnum.nextElement();

                File originalFile = new File(workingDir.getAbsolutePath(), clCurrentCpm.getName());

                // Skip entries that would land outside the working directory
                if (!originalFile.getCanonicalPath().startsWith(workingDir.getCanonicalPath() + File.separator))
                {
                    continue;
                }

                if (clCurrentCpm.isDirectory())
                {
                    // Only the last level is created here; missing parents of files are created
                    // below with mkdirs.
                    originalFile.mkdir();
                }
                else if (clCurrentCpm.getSize() > 0)
                {
                    if(!originalFile.getParentFile().exists())
                    {
                        originalFile.getParentFile().mkdirs();
                    }

                    // If file is bigger than 512k => BUFFER_SIZE = 16k
                    int BUFFER_USED = 8192;
                    long entrySize = clCurrentCpm.getSize();
                    if (entrySize != -1)
                    {
                        // Example: 600,000 bytes uses 16384, 1,000 bytes uses 4096, and 100,000
                        // bytes keeps 8192.
                        if (entrySize > (512 * 1024))
                        {
                            BUFFER_USED = 16384;
                        }
                        else if (entrySize < DEFAULT_BUFFER_SIZE)
                        {
                            BUFFER_USED = DEFAULT_BUFFER_SIZE;
                        }
                    }

                    // Stream buffer sizes vary, but reads still go through the 4096-byte array
                    // below.
                    BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(clCurrentCpm), BUFFER_USED);
                    BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(originalFile), BUFFER_USED);

                    try
                    {
                        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                        int count;
                        // Cancel is checked per chunk, so a large entry can stop mid-file; the
                        // partial file is removed later only when keepTarget is false.
                        while (!isCancelled() && (count = is.read(buffer)) != -1)
                        {
                            fileOut.write(buffer, 0, count);
                            totalReadLong += count;

                            // Example: 5,000,000 bytes read of 20,000,000 in total gives 25.0.
                            float value = (float) totalReadLong / (float) _totalByteFromZip;
                            value *= 100f;

                            // Publishes only after a gain of at least 2 points: with 24.0 last
                            // reported, 25.9 is skipped and 26.1 is sent.
                            if (value >= totalReadLongReporter + 2f)
                            {

                                totalReadLongReporter = value;
                                publishProgress(new SimpleProgress(null, "", (int) value));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any copy exception ends extraction, but exceptions thrown by flush or
                        // close in the finally block are not caught here and leave the method.
                        unzipError = true;
                    }
                    finally
                    {
                        fileOut.flush();
                        fileOut.close();
                        is.close();
                    }

                }
            }

            // The rename is attempted even after a cancel or error; the cleanup below then deletes
            // both paths.
            if (!keepTarget && !tmpDir.renameTo(targetDir))
                unzipError = true;

            // 100% and the full file count are published even when the run failed or was
            // cancelled.
            publishProgress(new SimpleProgress(_context.getString(com.ralvavan.utils.R.string.afutils_unzip_task_progress_done), "" + _nbrTotalFilesFromZip + " / " + _nbrTotalFilesFromZip, 100));
            zipFile.close();

            if (isCancelled() || unzipError)
            {
                if (Debug.LOGENABLED)
                {
                    Log.e("UnzipTask", "Error Occured while unzipping : " + zipPath);
                }

                _nbrTotalFilesFromZip = 0;
                if(!keepTarget)
                {
                    FileUtils.deleteDirectory(targetTmpPathString);
                    FileUtils.deleteDirectory(targetPath);
                }

            }

            // The archive is deleted only when the flag is set and the extraction completed
            // without error or cancel.
            if (deleteZipIfSuccess && !unzipError && !isCancelled())
            {
                // The result of delete is ignored.
                new File(zipPath).delete();
            }
            long second = SystemClock.uptimeMillis();

            if (Debug.LOGENABLED)
            {
                Log.e("UnzipTask", "Time : " + ((second - first) / 1000f));
            }
            // A cancel without a copy error still yields true.
            return !unzipError;
        }

        catch (ZipException e)
        {
            e.printStackTrace();
            // A corrupt or non-zip archive yields false, which process turns into one of its
            // exceptions.
            return false;
        }
    }

    /**
     * Unzip only a few files.
     *
     * @return true if succeeded
     */
    public static boolean unzip(String zipPath, String targetPath, String[] files) throws FileNotFoundException, IOException
    {
        // Evaluating files.length throws NullPointerException when files is null.
        return unzip(zipPath, targetPath, files, files.length);
    }

    /**
     * Unzip some files from the list until it has unzip nbrOfFileToUnzipFromTable
     *
     * @param nbrOfFileToUnzipFromTable Number of file from files to unzip.
     * @param files                     Names of file to unzip.
     * @return true if succeeded
     */
    public static boolean unzip(String zipPath, String targetPath, String[] files, int nbrOfFileToUnzipFromTable) throws FileNotFoundException, IOException
    {

        ZipFile zipFile = new ZipFile(zipPath);
        File root = new File(targetPath);
        // success starts as whether the target exists, so a missing target returns false without
        // extracting anything.
        boolean success = root.exists();

        if (root.exists() && zipFile != null && files != null)
        {
            int nbrFileDone = 0;

            // Only names found in the archive count toward the limit, and they count even if the
            // path check below skips them. Example: files {"a","b","c"} with limit 2 and "a"
            // absent extracts b and c.
            for (int i = 0; nbrFileDone != nbrOfFileToUnzipFromTable && i < files.length; i++)
            {
                ZipEntry entry = zipFile.getEntry(files[i]);

                if (entry == null)
                {
                    continue;
                }
                nbrFileDone += 1;

                File originalFile = new File(root.getAbsolutePath(), entry.getName());

                // Skip entries that would land outside the target directory
                if (!originalFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                {
                    continue;
                }

                if (!originalFile.getParentFile().exists())
                {
                    originalFile.getParentFile().mkdirs();
                }

                // An existing file is deleted so createNewFile can succeed; a non-empty directory
                // is not removed by File.delete.
                if (originalFile.exists())
                {
                    originalFile.delete();
                }

                if (entry.isDirectory())
                {
                    originalFile.mkdir();
                }
                else if (entry.getSize() > 0)
                {

                    // If the file cannot be created, the entry is skipped without changing
                    // success.
                    if (!originalFile.createNewFile())
                    {
                        continue;
                    }

                    BufferedInputStream is = null;
                    BufferedOutputStream fileOut = null;
                    try
                    {
                        fileOut = new BufferedOutputStream(new FileOutputStream(originalFile));
                        is = new BufferedInputStream(zipFile.getInputStream(entry));

                        IOUtils.copy(is, fileOut);
                        fileOut.flush();
                    }
                    catch (Exception e)
                    {
                        // Copy errors are logged and make the method return false.
                        e.printStackTrace();
                        success = false;
                    }
                    finally
                    {
                        // Close failures are only printed and do not affect success.
                        if (fileOut != null)
                        {
                            try
                            {
                                fileOut.close();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        try
        {
            // The archive is closed whether or not anything was extracted, and a close failure is
            // only printed.
            zipFile.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

    public String getTargetPath()
    {
        // Returns the constructor value, not the path derived when targetPath is null.
        return _targetPath;
    }
}
