/*
 * Passes each call unchanged to the AWS SDK client it wraps, so bucket checks, listings and object
 * reads behave exactly as the SDK's do.
 */
package com.veldevel.s3.client;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.HeadBucketResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;

import lombok.RequiredArgsConstructor;

/**
 * The platform's S3 client: a thin layer over the AWS SDK client that the S3 backup storage code calls.
 */
@RequiredArgsConstructor
public class OceanBaseS3 {
    /**
     * The client is built by S3ClientBuilder and owned by this wrapper from then on.
     */
    private final AmazonS3 delegate;

    public HeadBucketResult headBucket(HeadBucketRequest request) {
        return delegate.headBucket(request);
    }

    public boolean doesBucketExistV2(String bucketName) {
        return delegate.doesBucketExistV2(bucketName);
    }

    public boolean doesObjectExist(String bucketName, String key) {
        return delegate.doesObjectExist(bucketName, key);
    }

    public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
        return delegate.listObjectsV2(request);
    }

    public S3Object getObject(String bucketName, String key) {
        return delegate.getObject(bucketName, key);
    }

    /**
     * Releases the wrapped client's resources; the wrapper is not to be used afterwards.
     */
    public void shutdown() {
        delegate.shutdown();
    }
}
