/*
 * Wraps a single object-storage SDK client so it can be released with try-with-resources. Each
 * constructor sets exactly one of the four client fields and leaves the other three null. close
 * shuts down whichever client is present, and the parsers read that client through the matching
 * getter.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.aliyun.oss.OSSClient;
import com.obs.services.ObsClient;
import com.veldevel.s3.client.OceanBaseS3;
import com.qcloud.cos.COSClient;

import java.io.IOException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientWrapper implements AutoCloseable {
    @Getter
    private OSSClient ossClient = null;
    @Getter
    private COSClient cosClient = null;
    @Getter
    private ObsClient obsClient = null;
    @Getter
    private OceanBaseS3 s3Client = null;

    public ClientWrapper(OSSClient ossClient) {
        this.ossClient = ossClient;
    }

    public ClientWrapper(COSClient cosClient) {
        this.cosClient = cosClient;
    }

    public ClientWrapper(ObsClient obsClient) {
        this.obsClient = obsClient;
    }

    public ClientWrapper(OceanBaseS3 s3Client) {
        this.s3Client = s3Client;
    }

    @Override
    public void close() {
        if (ossClient != null) {
            // The identity hash is captured before shutdown so the debug log can match the close
            // to the client instance it belongs to.
            int hashCode = System.identityHashCode(ossClient);
            ossClient.shutdown();
            log.debug("OSS client closed, hashCode={}", hashCode);
        }
        if (cosClient != null) {
            int hashCode = System.identityHashCode(cosClient);
            cosClient.shutdown();
            log.debug("COS client closed, hashCode={}", hashCode);
        }

        if (obsClient != null) {
            int hashCode = System.identityHashCode(obsClient);
            // The OBS client's close can throw IOException. It is logged and swallowed here, so
            // close() declares no checked exception and callers' try-with-resources blocks need no
            // catch for it.
            try {
                obsClient.close();
                log.debug("OBS client closed, hashCode={}", hashCode);
            } catch (IOException e) {
                log.error("OBS client close failed", e);
            }
        }

        if (s3Client != null) {
            int hashCode = System.identityHashCode(s3Client);
            s3Client.shutdown();
            log.debug("S3 client closed, hashCode={}", hashCode);
        }
    }
}
