package com.veldevel.ocp.backup.enums;

/**
 * How the meta database of a logical backup agent is reached. Only JDBC parameters are supported.
 */
public enum MetaDbConnectType {
    CONNECT_TYPE_JDBC_PARAS,
}
