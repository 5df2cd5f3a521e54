package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.backup.internal.data.file.BackupFileChecker;

import java.util.List;

/**
 * Instances are built per call by BackupFileParserFactory. The object-store implementations open
 * and close a client inside each method, so an instance holds only connection settings. The NFS
 * implementations throw on testStorage.
 */
public interface BackupFileParser extends BackupFileChecker {

    /**
     * <p>
     *     通过文件路径，获取带有换行符的文件内容字符串。
     * </p>
     *
     * @param uri 文件路径，例如：nfs 中的 meta 文件路径 file:///backup_dir_003/tenant-backup_tenant/2024052216_2/meta
     * @return 带有换行符的文件内容字符串
     * @throws Exception 若文件不存在，会抛出 {@link RuntimeException}，其他异常也会以检查型异常直接抛出
     */
    String getContentWithBreakLine(String uri) throws Exception;

    /**
     * <p>
     *     <b>摘要：(路径是文件还是文件夹) * (是否递归)</b><br>
     *     <ul>
     *         <li>当路径是文件夹：</li>
     *         <ul>
     *             <li>递归：遍历出此时路径所有文件路径。</li>
     *             <li>非递归：遍历出此时路径下的所有文件路径。</li>
     *         </ul>
     *         <li>当路径是文件：</li>
     *         <ul>
     *             <li>递归：返回原路径。</li>
     *             <li>非递归：返回原路径。</li>
     *         </ul>
     *     </ul>
     * </p>
     *
     * @param uri 文件路径
     * @return 遍历到的文件路径列表
     * @throws Exception 这里的异常一般是网络，权限异常，原子性失败的，会以检查型异常直接抛出
     */
    List<String> getFileListRecursively(String uri) throws Exception;

    /**
     * <p>
     *     文件路径 * (是否递归)<br>
     *     <ul>
     *         <li>当路径是文件夹：</li>
     *         <ul>
     *             <li>递归：遍历出此时路径所有文件路径。</li>
     *             <li>非递归：遍历出此时路径下的所有文件路径。</li>
     *         </ul>
     *         <li>当路径是文件：</li>
     *         <ul>
     *             <li>递归：返回原路径。</li>
     *             <li>非递归：返回原路径。</li>
     *         </ul>
     *     </ul>
     * </p>
     *
     * @param uri 文件路径
     * @return 遍历到的文件路径列表
     * @throws Exception 这里的异常一般是网络，权限异常，原子性失败的，会以检查型异常直接抛出
     */
    List<String> getFileListNoRecursively(String uri) throws Exception;
}
