/*
 * COS SDK endpoint builder for a custom domain: bucket requests use the virtual-hosted form
 * bucket.domain, while service-level requests go to the bare domain. The region is normalized with
 * Region.formatRegion.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.qcloud.cos.endpoint.EndpointBuilder;
import com.qcloud.cos.region.Region;

import lombok.Getter;

@Getter
public class SelfDefinedEndpointBuilder implements EndpointBuilder {

    private final String region;

    private final String domain;

    public SelfDefinedEndpointBuilder(String region, String domain) {
        this.region = Region.formatRegion(new Region(region));
        this.domain = domain;
    }

    @Override
    public String buildGeneralApiEndpoint(String bucketName) {
        // Example: bucket "b" with domain "d" gives "b.d".
        return String.format("%s.%s", bucketName, domain);
    }

    @Override
    public String buildGetServiceApiEndpoint() {
        return domain;
    }
}
