// Stands in for libsu's SuFileOutputStream (com.topjohnwu.superuser): writes a file as the current user.
package com.topjohnwu.superuser.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SuFileOutputStream extends FileOutputStream {
    public SuFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
