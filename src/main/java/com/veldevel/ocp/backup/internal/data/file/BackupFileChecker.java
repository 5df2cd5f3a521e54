package com.veldevel.ocp.backup.internal.data.file;

public interface BackupFileChecker {

    /**
     * 检查远端存储是否可用。
     * <p>
     *     远端存储是否可用：
     *     <ul>
     *         <li>能连上远端存储</li>
     *         <li>且能顺利访问到 uri 指定的文件</li>
     *     </ul>
     * </p>
     *
     * @param uri 存储上的一个 content 文件的 uri
     * @return 远端存储是否可用
     */
    boolean testStorage(String uri);

    /**
     * May throw instead of answering when the check itself fails.
     */
    boolean doesFileExist(String uri) throws Exception;
}
