// Stands in for libsu's SuFile (com.topjohnwu.superuser): a File on this machine's file system, used as the current user.
package com.topjohnwu.superuser.io;

import java.io.File;

public class SuFile extends File {
    private SuFile(String path) {
        super(path);
    }

    public static SuFile open(String path) {
        return new SuFile(path);
    }
}
