/*
 * Maps the platform's protocol onto the SDK's, sets static credentials from the key pair and picks
 * the endpoint, then wraps the built SDK client in OceanBaseS3.
 */
package com.veldevel.s3.client;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.veldevel.s3.enums.Protocol;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Builds S3 clients from the storage settings: path-style addressing at the given endpoint, or the
 * region's default endpoint when none is given.
 */
public class S3ClientBuilder {

    public OceanBaseS3 buildClient(Protocol protocol, String region, String endpoint, String accessKeyId,
            String accessKeySecret) {
        // protocol must be set; since it is checked here, HTTP maps to HTTP and anything else can
        // only be HTTPS.
        Validate.notNull(protocol, "protocol");
        ClientConfiguration configuration = new ClientConfiguration()
                .withProtocol(protocol == Protocol.HTTP ? com.amazonaws.Protocol.HTTP : com.amazonaws.Protocol.HTTPS);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withClientConfiguration(configuration)
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, accessKeySecret)));
        // With an endpoint, the region travels in the endpoint configuration, and path-style
        // access puts the bucket in the URL path instead of the host name.
        if (StringUtils.isNotBlank(endpoint)) {
            builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
        } else {
            builder.withRegion(region);
        }
        return new OceanBaseS3(builder.build());
    }
}
