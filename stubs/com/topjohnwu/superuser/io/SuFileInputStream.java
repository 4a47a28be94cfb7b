// Stands in for libsu's SuFileInputStream (com.topjohnwu.superuser): reads a file as the current user.
package com.topjohnwu.superuser.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SuFileInputStream extends FileInputStream {
    public SuFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
