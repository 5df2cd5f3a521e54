/*
 * Maps each source and target storage pair to one long-lived scheduler held in a static map, and
 * creates an OSS or a file scheduler the first time a pair is asked for. Both subclasses plug
 * their listing and copying into the base scheduler, which does the batching, waiting and
 * cancelling. The OSS scheduler opens a source client and a target client per task name, reuses
 * them for every batch of the task, and shuts them down when the base class reports that the task
 * ended. OSS keys are moved from the source root to the target root by targetKey, while the file
 * scheduler copies each key to the same relative path under the target root.
 */
package com.veldevel.backup.core.replication;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.scheduler.AbstractBackupReplicateScheduler;
import com.veldevel.ocp.backup.internal.utils.OssUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Hands out the replication scheduler of a pair of backup destination and secondary
 * destination. There is one scheduler per pair, so a task added through one call can be canceled
 * through another. OSS to OSS copies objects through the OSS SDK; file storage to file storage
 * copies files on this machine.
 */
@Slf4j
public class BackupReplicationSchedulerFactory {

    /**
     * Tasks of one pair copy one at a time.
     */
    private static final int CONCURRENT_TASKS_PER_PAIR = 1;

    /**
     * Keyed by the storage type and bare URL of both sides. Nothing here removes an entry, so a
     * pair keeps its scheduler and its thread pools for the life of the process.
     */
    private static final Map<String, AbstractBackupReplicateScheduler> SCHEDULERS = new ConcurrentHashMap<>();

    private BackupReplicationSchedulerFactory() {
    }

    /**
     * The scheduler of the pair, started on first use.
     */
    public static AbstractBackupReplicateScheduler startSemaphoreScheduler(BackupStorageConnectInfo source,
            BackupStorageConnectInfo target) {
        Validate.notNull(source, "source");
        Validate.notNull(target, "target");
        BackupStorageType sourceType = source.getStorageType();
        BackupStorageType targetType = target.getStorageType();
        // For example, an OSS pair gives "BACKUP_STORAGE_OSS:<source
        // url>->BACKUP_STORAGE_OSS:<target url>". The same two URLs in the other direction give a
        // different key and so a different scheduler.
        String key = String.format("%s:%s->%s:%s", sourceType, source.getSanitizedBareUrl(), targetType,
                target.getSanitizedBareUrl());
        // computeIfAbsent on the concurrent map runs the factory at most once per key, so
        // concurrent callers for one pair share one scheduler. An unsupported pair throws and
        // leaves no entry, so every later call for that pair throws again.
        return SCHEDULERS.computeIfAbsent(key, k -> {
            log.info("start backup replication scheduler {}", k);
            // Only like-to-like pairs are handled; a mixed pair such as OSS to file falls through
            // to the exception.
            if (sourceType == BackupStorageType.BACKUP_STORAGE_OSS && targetType == BackupStorageType.BACKUP_STORAGE_OSS) {
                return new OssReplicateScheduler(k);
            }
            if (sourceType == BackupStorageType.BACKUP_STORAGE_FILE && targetType == BackupStorageType.BACKUP_STORAGE_FILE) {
                return new FileReplicateScheduler(k);
            }
            throw new IllegalArgumentException(String.format(
                    "backup replication from %s to %s is not supported", sourceType, targetType));
        });
    }

    /**
     * The object key of a storage URI's path below its bucket, "" for a bucket-only URI.
     */
    private static String rootKey(BackupStorageConnectInfo connectInfo) {
        // For example, "/bucket/a/b" loses its leading slash to become "bucket/a/b", and then
        // everything after the first slash is kept, giving "a/b". A bare "bucket" has no slash, so
        // substringAfter gives "".
        String bare = StringUtils.removeStart(connectInfo.getSanitizedBareUrl(), "/");
        return StringUtils.substringAfter(bare, "/");
    }

    /**
     * Places a source key under the target's root: the source root is cut off when the key starts
     * with it, and the target root put in front.
     */
    private static String targetKey(BackupReplicateTask task, String sourceKey) {
        String sourceRoot = rootKey(task.getSourceConnectInfo());
        String targetRoot = rootKey(task.getTargetConnectInfo());
        // With source root "a/b", target root "c" and key "a/b/x/1", the relative part is "x/1"
        // and the result is "c/x/1". A key "z/1" outside the source root keeps its whole path and
        // becomes "c/z/1". Requiring the "/" after the root keeps "a/bc/1" from being cut as if it
        // lay under "a/b".
        String relative = StringUtils.isNotEmpty(sourceRoot) && sourceKey.startsWith(sourceRoot + "/")
                ? sourceKey.substring(sourceRoot.length() + 1) : sourceKey;
        return StringUtils.isEmpty(targetRoot) ? relative : targetRoot + "/" + relative;
    }

    /**
     * Copies objects between OSS buckets: server-side within one account and endpoint (objects up
     * to 1 GiB), else by reading from the source and writing to the target.
     */
    private static class OssReplicateScheduler extends AbstractBackupReplicateScheduler {

        /**
         * Largest object OSS copies server-side in one request.
         */
        private static final long MAX_SERVER_COPY_BYTES = 1024L * 1024 * 1024;

        /**
         * Task name to its clients, with [0] the source and [1] the target. An entry is created by
         * the task's first list or copy and removed in taskFinished.
         */
        private final Map<String, OSSClient[]> clients = new ConcurrentHashMap<>();

        OssReplicateScheduler(String name) {
            super(name, CONCURRENT_TASKS_PER_PAIR);
        }

        private OSSClient[] clients(BackupReplicateTask task) {
            // computeIfAbsent creates the pair once per task name, and every later batch of that
            // task reuses it.
            return clients.computeIfAbsent(task.getTaskName(), k -> new OSSClient[] {
                createClient(task.getSourceConnectInfo()), createClient(task.getTargetConnectInfo())});
        }

        private static OSSClient createClient(BackupStorageConnectInfo info) {
            return OssUtils.createClient(info.getEndpoint(), info.getAccessKeyId(), info.getAccessKeySecret(),
                    info.isSupportCname());
        }

        @Override
        protected List<String> listSourceFiles(BackupReplicateTask task, String prefix) {
            OSSClient source = clients(task)[0];
            // The source root path serves as the bucket name. The listed keys are full object keys
            // in that bucket, not keys relative to the prefix.
            ListObjectsRequest request = new ListObjectsRequest(task.getSourceConnectInfo().getRootPath());
            request.setPrefix(prefix);
            // Pages hold up to 1000 keys, and each page's next marker starts the next request. The
            // loop runs until a listing is no longer truncated, so every matching key is collected
            // however many there are.
            request.setMaxKeys(1000);
            List<String> keys = new ArrayList<>();
            ObjectListing listing;
            do {
                listing = source.listObjects(request);
                listing.getObjectSummaries().stream().map(OSSObjectSummary::getKey).forEach(keys::add);
                request.setMarker(listing.getNextMarker());
            } while (listing.isTruncated());
            return keys;
        }

        @Override
        protected void copyFile(BackupReplicateTask task, String sourceKey) throws Exception {
            OSSClient[] pair = clients(task);
            BackupStorageConnectInfo source = task.getSourceConnectInfo();
            BackupStorageConnectInfo target = task.getTargetConnectInfo();
            String sourceBucket = source.getRootPath();
            String targetBucket = target.getRootPath();
            String targetKey = targetKey(task, sourceKey);
            // A server-side copy needs the same endpoint and the same access key id on both sides.
            // The metadata request runs only when both match, and objects larger than 1 GiB fall
            // back to streaming; for example, a 2 GiB object between two buckets of one account is
            // read and rewritten through this process.
            if (Objects.equals(source.getEndpoint(), target.getEndpoint())
                    && Objects.equals(source.getAccessKeyId(), target.getAccessKeyId())
                    && pair[0].getObjectMetadata(sourceBucket, sourceKey).getContentLength() <= MAX_SERVER_COPY_BYTES) {
                pair[0].copyObject(sourceBucket, sourceKey, targetBucket, targetKey);
                return;
            }
            try (OSSObject object = pair[0].getObject(sourceBucket, sourceKey);
                    InputStream content = object.getObjectContent()) {
                ObjectMetadata metadata = new ObjectMetadata();
                // The source's content length is handed to the upload so it knows the stream's
                // size. The try block closes both the object and its stream.
                metadata.setContentLength(object.getObjectMetadata().getContentLength());
                pair[1].putObject(targetBucket, targetKey, content, metadata);
            }
        }

        @Override
        protected void taskFinished(BackupReplicateTask task) {
            // remove takes the entry out before shutting the clients down, so a task's clients are
            // shut down at most once. A task that never listed or copied has no entry and nothing
            // to shut down.
            OSSClient[] pair = clients.remove(task.getTaskName());
            if (pair != null) {
                pair[0].shutdown();
                pair[1].shutdown();
            }
        }
    }

    /**
     * Copies files between two directories of this machine. Keys are paths relative to the
     * source root; an absolute prefix is taken as it is.
     */
    private static class FileReplicateScheduler extends AbstractBackupReplicateScheduler {

        FileReplicateScheduler(String name) {
            super(name, CONCURRENT_TASKS_PER_PAIR);
        }

        /**
         * The bare URL is made absolute and normalized, so the startsWith checks below compare
         * paths of the same form.
         */
        private static Path root(BackupStorageConnectInfo info) {
            return Paths.get(info.getSanitizedBareUrl()).toAbsolutePath().normalize();
        }

        @Override
        protected List<String> listSourceFiles(BackupReplicateTask task, String prefix) throws Exception {
            Path sourceRoot = root(task.getSourceConnectInfo());
            Path prefixPath = sourceRoot.resolve(prefix).normalize();
            // A prefix whose ".." climbs out of the source root is refused. An absolute prefix
            // resolves to itself and must still lie inside the root.
            if (!prefixPath.startsWith(sourceRoot)) {
                throw new IllegalArgumentException("prefix out of the source root: " + prefix);
            }
            // A prefix that names a directory walks that directory. Otherwise the walk starts at
            // the prefix's parent and keeps files whose path begins with the prefix; for example,
            // "set_1/data_" walks set_1 and keeps set_1/data_1 but not set_1/index. A missing
            // directory gives an empty list.
            Path dir = Files.isDirectory(prefixPath) ? prefixPath : prefixPath.getParent();
            if (dir == null || !Files.isDirectory(dir)) {
                return Collections.emptyList();
            }
            String prefixString = prefixPath.toString();
            // The try closes the walk's stream. The keys are made relative to the source root,
            // which is the root copyFile resolves them against.
            try (Stream<Path> files = Files.walk(dir)) {
                return files.filter(Files::isRegularFile)
                        .filter(file -> file.toString().startsWith(prefixString))
                        .map(file -> sourceRoot.relativize(file).toString())
                        .collect(Collectors.toList());
            }
        }

        @Override
        protected void copyFile(BackupReplicateTask task, String sourceKey) throws Exception {
            Path sourceRoot = root(task.getSourceConnectInfo());
            Path targetRoot = root(task.getTargetConnectInfo());
            Path source = sourceRoot.resolve(sourceKey).normalize();
            Path target = targetRoot.resolve(sourceKey).normalize();
            // The key is resolved against both roots so the file lands at the same relative path.
            // A key that escapes either root is refused.
            if (!source.startsWith(sourceRoot) || !target.startsWith(targetRoot)) {
                throw new IllegalArgumentException("file out of the storage root: " + sourceKey);
            }
            Files.createDirectories(target.getParent());
            // Missing parent directories are created first. An existing target file is
            // overwritten, so running a task again recopies its files, and attributes such as the
            // modification time are copied along.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
