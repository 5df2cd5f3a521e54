package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import lombok.NoArgsConstructor;

/**
 * Storage info built from the connect info of a storage, so that a destination for it can be
 * formatted with its access key.
 */
@NoArgsConstructor
public class ObjectStorageAccessKeyModel extends ObBackupStorageBaseInfo {

    public ObjectStorageAccessKeyModel(BackupStorageConnectInfo connectInfo) {
        setBackupStorageType(connectInfo.getStorageType());
        setStorageUrl(connectInfo.getSanitizedBareUrl());
        setObjectStorageAccessKey(new ObjectStorageAccessKey(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
            connectInfo.getAccessKeySecret(), connectInfo.getAppId(), connectInfo.getRegion()));
    }
}
