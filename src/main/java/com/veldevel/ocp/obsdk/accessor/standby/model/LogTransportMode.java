package com.veldevel.ocp.obsdk.accessor.standby.model;

/**
 * How a standby tenant receives its primary's logs: over the network from the primary, or from the
 * primary's log archive.
 */
public enum LogTransportMode {
    NET_SERVICE,
    LOG_BACKUP;
}
