package com.veldevel.ocp.backup.internal.enums;

/**
 * 备份任务状态
 */
public enum ObBackupTaskStatus {
    /**
     * Unlike the sibling enums, these constants carry no value string, so only name() identifies
     * them.
     */
    BEGINNING, //启动，开始
    RUNNING, //运行中
    FINISH, //完成
    FAIL //失败
}
