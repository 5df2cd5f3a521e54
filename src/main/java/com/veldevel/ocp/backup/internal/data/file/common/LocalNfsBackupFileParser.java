package com.veldevel.ocp.backup.internal.data.file.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
@Deprecated
class LocalNfsBackupFileParser extends NfsBackupFileParser {
    private static final String PATH_SPLIT = "/";

    @Override
    public boolean doesFileExist(String uri) throws Exception {
        return new File(getValidPath(uri)).exists();
    }

    @Override
    public String getContentWithBreakLine(String uri) throws Exception {
        preCheck(uri);
        String validUri = getValidPath(uri);
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            File file = new File(validUri);
            inputStream = new FileInputStream(file);
            // An InputStreamReader built without a charset decodes with the platform default
            // charset. Each line gets "\n" appended, so line endings are normalised and the last
            // line always ends with a newline: "a\r\nb" comes back as "a\nb\n".
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to get file content, %s",
                    ExceptionUtils.getStackTrace(e)), e);
        } finally {
            // Closing the reader also closes the wrapped stream. A failure while closing is only
            // logged, so it replaces neither the returned content nor an exception already thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignore) {
                log.error("failed to close input stream", ignore);
            }
        }
        return builder.toString();
    }

    private static List<String> getLocalFileList(String uri, boolean isOnlyTopDirectory) {
        List<String> fileList = new ArrayList<>();
        File f = new File(uri);
        log.info("uri={},file={}", uri, f.toString());
        // A path that is not a directory, does not exist, or is an empty directory is returned as
        // itself. This is also where the recursion stops.
        if (f.isDirectory() && f.list() != null && f.list().length > 0) {
            String[] files = f.list();
            for (String file : files) {
                // Child names are joined with "/" in the order File.list returns them, which is
                // not guaranteed. Example: /d holds file a and directory s, and s holds b.
                // Top-level mode returns [/d/a, /d/s], and recursive mode returns [/d/a, /d/s/b].
                if (isOnlyTopDirectory) {
                    String fileUri = uri + PATH_SPLIT + file;
                    fileList.add(fileUri);
                    log.info("add file {}", fileUri);
                } else {
                    List<String> lowerLayerFileList = getLocalFileList(uri + PATH_SPLIT + file, false);
                    fileList.addAll(lowerLayerFileList);
                    log.info("add file {}", lowerLayerFileList);
                }
            }
        } else {
            fileList.add(uri);
            log.info("add file {}", uri);
        }
        log.info("fileList={}", fileList);
        return fileList;
    }

    @Override
    public List<String> getFileListRecursively(String uri) throws Exception {
        preCheck(uri);
        String validUri = getValidPath(uri);
        return getLocalFileList(validUri, false);
    }

    @Override
    public List<String> getFileListNoRecursively(String uri) throws Exception {
        preCheck(uri);
        String validUri = getValidPath(uri);
        return getLocalFileList(validUri, true);
    }
}
