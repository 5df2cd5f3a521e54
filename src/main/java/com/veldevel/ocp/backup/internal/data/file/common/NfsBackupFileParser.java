package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.core.exception.NotImplementedException;

abstract class NfsBackupFileParser implements BackupFileParser {
    protected static final String FILE_PREFIX = "file://";

    protected void preCheck(String uri) throws Exception {
        if (!doesFileExist(getValidPath(uri))) {
            throw new RuntimeException(String.format("file(%s) does not exist", uri));
        }
    }

    protected String getValidPath(String uri) {
        if (uri.startsWith(FILE_PREFIX)) {
            return uri.substring(FILE_PREFIX.length());
        } else {
            return uri;
        }
    }

    /**
     * Storage testing is unsupported for any NFS parser that does not override this method.
     */
    @Override
    public boolean testStorage(String uri) {
        throw new NotImplementedException();
    }
}
