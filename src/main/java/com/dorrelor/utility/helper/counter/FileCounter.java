/*
 * Counts each existing file and directory under the given roots, the roots included, using
 * Counter: handle queues a directory's entries and accepts the directory itself. The static
 * helpers run a pass, wait up to the timeout and return the total or null.
 */
package com.dorrelor.utility.helper.counter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class FileCounter extends Counter<File> {

    public FileCounter() {}

    public FileCounter(int capacity) {

        super(capacity);

    }


    @Override
    protected boolean handle(File object) {

        if (object == null)
            return false;

        File[] files;
        if ((files = object.listFiles()) != null) {
            addNext(files);
            return true;
        }

        if (!object.exists())
            return false;

        // For an existing non-directory, addNext gets null and only checks that the pass is
        // running, so a plain file counts as one; a directory holding two files counts as three.
        addNext(files);

        return true;

    }

    
    public static Long countFilesNatively(Collection<? extends File> collection, long msTimeout) throws InterruptedException {

        if (collection == null)
            return null;

        Collection<File> copy = new ArrayList<>(collection.size());

        boolean anyExists = false;

        for (File f : collection) {

            File f2 = f;

            if (f != null) {

                // Each non-null file is rebuilt from its path; the copies are counted only if one
                // of them exists, and otherwise, or on an error from exists, the original
                // collection is counted.
                f = new File(f.getPath());
                f2 = f;

            }

            copy.add(f);

            if (f2 == null)
                continue;

            if (!anyExists) {

                try {

                    anyExists = f2.exists();

                } catch (Throwable e) {

                    return countFiles(collection, msTimeout);

                }

            }

        }

        return anyExists ? countFiles(copy, msTimeout) : countFiles(collection, msTimeout);

    }

    public static Long countFiles(File file, long msTimeout) throws InterruptedException {

        List<File> fileList = new ArrayList<>(1);
        fileList.add(file);

        return countFiles(fileList, msTimeout);

    }

    public static Long countFiles(Collection<? extends File> files, long msTimeout) throws InterruptedException {

        FileCounter fileCounter = new FileCounter();
        fileCounter.setCounter(null);
        fileCounter.add(files);

        try {

            fileCounter.run();
            fileCounter.waitFor(msTimeout);

        } catch (TimeoutException e) {

        } finally {

            // On timeout the worker is usually still running, so after cancel getResult returns
            // null.
            fileCounter.cancel();

        }

        return fileCounter.getResult();

    }

}
