/*
 * Checks, against a Mockito mock of the S3 client, how S3Utils splits a URI into bucket and key,
 * follows continuation tokens across listObjectsV2 pages, and chooses between object keys and
 * common prefixes from its third argument (1 keys, 2 prefixes, 3 both in these cases) while the
 * fourth argument decides whether a "/" delimiter is sent. Each listing test stubs listObjectsV2
 * with an answer that asserts on the request it receives and returns pages built by page().
 * objectExists is checked on a missing bucket, a bare bucket, an exact object and a directory-like
 * key.
 */
package com.veldevel.ocp.backup.internal.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.veldevel.ocp.backup.model.ObjectStoragePath;
import com.veldevel.s3.client.OceanBaseS3;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The S3 path parsing and listing rules the S3 backup file parser rests on, against a mocked client.
 */
class S3UtilsTest {

    @Test
    void parsesObjectStorageUris() {
        // A trailing slash in the URI is dropped from the parsed key, so "a/b/" and "a/b" give
        // equal paths.
        ObjectStoragePath path = ObjectStoragePath.fromUri("s3://bucket/a/b/");
        assertThat(path).isEqualTo(new ObjectStoragePath("s3", "bucket", "a/b"));
        // The same value keeps a trailing slash when one is passed explicitly to withKey.
        assertThat(path.withKey("a/c/").toUri()).isEqualTo("s3://bucket/a/c/");
        assertThat(ObjectStoragePath.fromUri("s3://bucket").bucketOnly()).isTrue();
        // Without a scheme the scheme is null and the first segment is still taken as the bucket.
        assertThat(ObjectStoragePath.fromUri("bucket/a")).isEqualTo(new ObjectStoragePath(null, "bucket", "a"));
    }

    @Test
    void listsPageByPageBelowKeySlashWithDelimiterAndBothTypes() {
        OceanBaseS3 client = mock(OceanBaseS3.class);
        List<String> tokens = new ArrayList<>();
        // The answer records each continuation token and uses how many it has seen to pick the
        // page: the first call gets a truncated page carrying "t1", the second gets the last page.
        when(client.listObjectsV2(any())).thenAnswer(call -> {
            ListObjectsV2Request request = call.getArgument(0);
            assertThat(request.getBucketName()).isEqualTo("bucket");
            assertThat(request.getPrefix()).isEqualTo("a/");
            assertThat(request.getDelimiter()).isEqualTo("/");
            tokens.add(request.getContinuationToken());
            return tokens.size() == 1 ? page(true, "t1", List.of("a/x"), List.of("a/d/"))
                    : page(false, null, List.of("a/y"), List.of());
        });
        // Entries come back as full URIs, keys before prefixes within a page and pages in order:
        // a/x and a/d/ from page one, then a/y.
        assertThat(S3Utils.listObjects(client, "s3://bucket/a", 3, false))
                .containsExactly("s3://bucket/a/x", "s3://bucket/a/d/", "s3://bucket/a/y");
        // The first request has no token and the second carries the token from page one, which
        // shows truncation was followed.
        assertThat(tokens).containsExactly(null, "t1");
    }

    @Test
    void typeBitsSelectKeysOrPrefixesAndRecursiveListingHasNoDelimiter() {
        OceanBaseS3 client = mock(OceanBaseS3.class);
        List<String> delimiters = new ArrayList<>();
        when(client.listObjectsV2(any())).thenAnswer(call -> {
            delimiters.add(((ListObjectsV2Request) call.getArgument(0)).getDelimiter());
            return page(false, null, List.of("a/x"), List.of("a/d/"));
        });
        // Bit 1 keeps only the key; this recursive call is the one that sends no delimiter.
        assertThat(S3Utils.listObjects(client, "s3://bucket/a", 1, true)).containsExactly("s3://bucket/a/x");
        // Bit 2 keeps only the common prefix; the non-recursive call sends "/".
        assertThat(S3Utils.listObjects(client, "s3://bucket/a", 2, false)).containsExactly("s3://bucket/a/d/");
        assertThat(delimiters).containsExactly(null, "/");
    }

    @Test
    void bucketOnlyUriListsFromTheBucketRoot() {
        OceanBaseS3 client = mock(OceanBaseS3.class);
        when(client.listObjectsV2(any())).thenAnswer(call -> {
            // A bucket-only URI is listed with a null prefix rather than "/".
            assertThat(((ListObjectsV2Request) call.getArgument(0)).getPrefix()).isNull();
            return page(false, null, List.of("x"), List.of("d/"));
        });
        assertThat(S3Utils.listObjects(client, "s3://bucket", 3, false))
                .containsExactly("s3://bucket/x", "s3://bucket/d/");
    }

    @Test
    void objectExistsAsBucketObjectOrNonEmptyKeySlashPrefix() {
        OceanBaseS3 client = mock(OceanBaseS3.class);
        when(client.doesBucketExistV2("bucket")).thenReturn(true);
        when(client.doesObjectExist("bucket", "file")).thenReturn(true);
        when(client.listObjectsV2(any())).thenAnswer(call -> {
            ListObjectsV2Request request = call.getArgument(0);
            assertThat(request.getMaxKeys()).isEqualTo(1);
            // The stub models a bucket holding only "dir/x": a page contains it only when it
            // starts with the request's prefix, and each request must ask for one key at most.
            return page(false, null, "dir/x".startsWith(request.getPrefix()) ? List.of("dir/x") : List.of(), List.of());
        });
        // doesBucketExistV2 is unstubbed for "missing", so the mock returns false and the check
        // stops there.
        assertThat(S3Utils.objectExists(client, "s3://missing/file")).isFalse();
        assertThat(S3Utils.objectExists(client, "s3://bucket")).isTrue();
        assertThat(S3Utils.objectExists(client, "s3://bucket/file")).isTrue();
        // The bucket check and the exact-object check settled the cases so far without any
        // listing.
        verify(client, never()).listObjectsV2(any());
        // "dir" is no object, so it is found by listing its prefix.
        assertThat(S3Utils.objectExists(client, "s3://bucket/dir")).isTrue();
        // "dir/x" starts with "di", so a false here shows the listed prefix is the key plus "/",
        // i.e. "di/".
        assertThat(S3Utils.objectExists(client, "s3://bucket/di")).isFalse();
    }

    /**
     * Builds one listing page with the given truncation flag, continuation token, object keys and
     * common prefixes.
     */
    private static ListObjectsV2Result page(boolean truncated, String nextToken, List<String> keys,
            List<String> prefixes) {
        ListObjectsV2Result result = new ListObjectsV2Result();
        result.setTruncated(truncated);
        result.setNextContinuationToken(nextToken);
        keys.forEach(key -> {
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setKey(key);
            result.getObjectSummaries().add(summary);
        });
        result.setCommonPrefixes(prefixes);
        return result;
    }
}
