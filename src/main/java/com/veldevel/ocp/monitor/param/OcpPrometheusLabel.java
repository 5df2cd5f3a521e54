package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label filter of a metric query: the series must carry this label with exactly this value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String name;

    private String value;
}
