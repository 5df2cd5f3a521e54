package com.veldevel.ocp.core.constant.file;

/**
 * The kind of a stored software file.
 */
public enum FileType {
    OB_BACKUP_AGENT_INSTALL_PACKAGE, OTHERS_RPM;
}
