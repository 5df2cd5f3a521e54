/*
 * Measures the bytes stored under one bucket prefix in OSS object storage by listing the objects
 * and adding up their sizes. asyncCompute submits a task to the shared storage executor. The task
 * opens a client with the item's access key and repeats the listing until it succeeds, the retry
 * limit or task timeout is hit, or the thread is interrupted. It then sends any alarm and the byte
 * total to the callbacks. computeMultiObjects splits the prefix into direct objects and
 * sub-folders, and calculateFolderLength sums each sub-folder.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.veldevel.ocp.backup.internal.data.file.common.ClientWrapper;
import com.veldevel.ocp.backup.internal.monitor.storage.model.ObjectStorageInfo;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.internal.utils.OssUtils;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Compute used capacity for OSS storage.
 */
@Slf4j
@Component
public class OssStorageCapacityComputer extends AbstractStorageCapacityComputer {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    @Qualifier("storageCapacityComputeExecutor")
    private ThreadPoolTaskExecutor storageCapacityComputeExecutor;

    @Override
    public Future asyncCompute(StorageItem storageItem, Consumer<Long> resultCallback,
        Consumer<MetricLine> alarmCallback) {
        ObjectStorageInfo objectStorage = storageItem.getObjectStorageInfo();
        ObjectStorageAccessKey accessKey = objectStorage.getAccessKey();
        String ossInfo = String.format("endpoint:'%s',bucket:'%s',key:'%s'", accessKey.getEndpoint(),
                objectStorage.getBucket(),
                objectStorage.getKey());
        return storageCapacityComputeExecutor.submit(() -> {
            // The client is created inside the task and closed by try-with-resources after the
            // result callback, so each computation uses its own client.
            try (ClientWrapper ossClientWrapper = new ClientWrapper(
                    OssUtils.createClient(accessKey.getEndpoint(), accessKey.getAccessKeyId(),
                            accessKey.getAccessKeySecret(), propertyManager.isSupportCname()))) {
                OSSClient ossClient = ossClientWrapper.getOssClient();
                log.info("ready to collect oss capacity from [{}]", ossInfo);
                // Starts at 0 and changes only on success, so a failed computation reports 0 bytes
                // to the result callback, where the NFS computer reports -1.
                long used = 0L;
                int retry = 0;
                long start = System.currentTimeMillis();
                long timeToDie = start + getTaskTimeout();
                int maxRetryTimes = getMaxRetryTimes();
                long stop = 0L;
                // Same retry rule as the NFS task: one attempt plus up to maxRetryTimes more,
                // stopping early at the deadline or on interruption.
                do {
                    try {
                        used = computeMultiObjects(ossClient, objectStorage.getBucket(), objectStorage.getKey());
                        stop = System.currentTimeMillis();
                    } catch (Exception ex) {
                        log.warn("fail to compute used memory of oss: {}; {}, retrying...", ossInfo, ex.getMessage());
                    }
                } while (stop == 0 && ++retry <= maxRetryTimes && System.currentTimeMillis() < timeToDie
                        && !Thread.currentThread().isInterrupted());
                // retry exceeds the limit only when all allowed attempts failed; otherwise a stop
                // of 0 means the deadline or an interrupt ended the loop.
                if (retry > maxRetryTimes) {
                    alarmCallback.accept(StorageAlarmMetricFactory.retryTimesExceeded(storageItem.getMetricLabels()));
                    log.error("after retry {} times, fail to compute oss storage: {}'", maxRetryTimes, ossInfo);
                } else if (0 == stop) {
                    alarmCallback.accept(StorageAlarmMetricFactory.timeoutOrInterrupted(storageItem.getMetricLabels()));
                    log.error("timeout or be interrupted, fail to compute oss storage: {}'", ossInfo);
                } else {
                    log.info("oss storage: {}, used: '{} bytes', capacity compute successfully in {} ms", ossInfo, used,
                            stop - start);
                }
                resultCallback.accept(used);

            }
        });
    }

    /**
     * With delimiter "/", one listing returns the objects directly under key plus common prefixes
     * for the next level of folders. Each folder is summed in full by calculateFolderLength, and
     * the direct objects are then added. Example: under backup/ holding a (10 B), d/x (5 B) and
     * d/e/y (7 B), d/ is a common prefix worth 12 B, plus 10 B for a, giving 22 B.
     */
    Long computeMultiObjects(OSS client, String bucket, String key) {
        Long totalSize = 0L;
        ObjectListing objectListing = null;
        do {
            ListObjectsRequest request = new ListObjectsRequest(bucket).withDelimiter("/").withPrefix(key);
            // Later pages resume from the previous listing's next marker, and pages continue while
            // the listing is truncated.
            if (objectListing != null) {
                request.setMarker(objectListing.getNextMarker());
            }
            objectListing = client.listObjects(request);
            List<String> folders = objectListing.getCommonPrefixes();
            for (String folder : folders) {
                long folderSize = calculateFolderLength(client, bucket, folder);
                totalSize = totalSize + folderSize;
                log.info("computeMultiObjects:" + folder + " : " + folderSize + "B");
            }
            List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
            for (OSSObjectSummary s : sums) {
                totalSize = totalSize + s.getSize();
                log.info("computeMultiObjects:" + s.getKey() + " : " + s.getSize() + "B");
            }
        } while (objectListing.isTruncated());
        return totalSize;
    }

    private static long calculateFolderLength(OSS ossClient, String bucketName, String folder) {
        long size = 0L;
        ObjectListing objectListing = null;
        do {
            // There is no delimiter here, so every object at any depth under the folder is listed,
            // up to 1000 per page.
            ListObjectsRequest request = new ListObjectsRequest(bucketName).withPrefix(folder).withMaxKeys(1000);
            if (objectListing != null) {
                request.setMarker(objectListing.getNextMarker());
            }
            objectListing = ossClient.listObjects(request);
            List<OSSObjectSummary> sums = objectListing.getObjectSummaries();
            for (OSSObjectSummary s : sums) {
                size += s.getSize();
            }
        } while (objectListing.isTruncated());
        return size;
    }
}
