/*
 * Makes sure every target named in the restore's table objects exists in the restored tenant. It
 * first lists what already exists, then creates only the missing targets. In ORACLE mode a target
 * is a database user whose name is upper-cased and written back into the table object; in any
 * other mode it is a database created as not read-only. The updated restore tenant info is stored
 * back in the context for later tasks, and rollback leaves created users and databases in place.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.TableRestoreObject;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.database.DatabaseService;
import com.veldevel.ocp.obops.database.DbUserService;
import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.database.param.CreateDbUserParam;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CreateTargetDatabaseTask implements Subtask {

    /**
     * Every password starts with one of these letters.
     */
    private static final String PASSWORD_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Characters allowed after the first position.
     */
    private static final String PASSWORD_CHARS = PASSWORD_LETTERS + "0123456789";

    private static final int PASSWORD_LENGTH = 20;

    /**
     * A single shared SecureRandom serves all password generation.
     */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    /**
     * Builds a 20-character password: position 0 from the 52 letters and positions 1 to 19 from
     * the 62 letters and digits, so the result never starts with a digit.
     */
    private static String generatePassword() {
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        sb.append(PASSWORD_LETTERS.charAt(PASSWORD_RANDOM.nextInt(PASSWORD_LETTERS.length())));
        for (int i = 1; i < PASSWORD_LENGTH; i++) {
            sb.append(PASSWORD_CHARS.charAt(PASSWORD_RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    @Override
    public String getName() {
        return "Create target database";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        RestoreTenantInfo restoreTenantInfo =
                JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);

        Long clusterId = restoreTenantInfo.getRestoreClusterId();

        TenantMode tenantMode = restoreTenantInfo.getBackupTenantMode();

        List<TableRestoreObject> tableRestoreObjects = restoreTenantInfo.getTableRestoreObjects();

        if (TenantMode.ORACLE == tenantMode) {
            DbUserService dbUserService = BeanUtils.getBean(DbUserService.class);

            List<DbUser> targetDbUserList = dbUserService.listUsers(clusterId, restoreTenantInfo.getRestoreTenantName());

            // Collectors.toMap throws IllegalStateException if the listing returns two users with
            // the same username.
            Map<String, DbUser> targetDbUserMap =
                    targetDbUserList.stream().collect(Collectors.toMap(DbUser::getUsername, Function.identity()));
            log.info("Begin to create db user for {}", clusterId);
            for (TableRestoreObject tableRestoreObject : tableRestoreObjects) {
                // StringUtils.upperCase turns "sales" into "SALES" and returns null for a null
                // name; the lookup below is case-sensitive, so names are compared in upper case.
                String targetDbUserName = StringUtils.upperCase(tableRestoreObject.getTargetDatabase());
                // The upper-cased name is written back so that tasks reading restoreTenantInfo
                // later use the same name as the created user.
                tableRestoreObject.setTargetDatabase(targetDbUserName);
                if (!targetDbUserMap.containsKey(targetDbUserName)) {
                    CreateDbUserParam createDbUserParam = new CreateDbUserParam();
                    createDbUserParam.setUsername(targetDbUserName);
                    // The generated password is set only on the creation parameter and is not
                    // stored in the context.
                    createDbUserParam.setPassword(generatePassword());
                    createDbUserParam.setRoles(Arrays.asList("CONNECT", "RESOURCE"));
                    // create target user
                    DbUser dbUser = dbUserService.createUser(restoreTenantInfo.getRestoreTenantId(), createDbUserParam);
                    log.info("Create new db user={}", targetDbUserName);
                    // Adding the new user to the map means two table objects that both target
                    // "SALES" lead to only one createUser call.
                    targetDbUserMap.put(dbUser.getUsername(), dbUser);
                }
            }
        } else {
            DatabaseService databaseService = BeanUtils.getBean(DatabaseService.class);
            List<Database> targetDatabaseList =
                    databaseService.listDatabases(clusterId, restoreTenantInfo.getRestoreTenantName());

            // As with users, duplicate database names in the listing make toMap throw.
            Map<String, Database> targetDatabaseMap =
                    targetDatabaseList.stream().collect(Collectors.toMap(Database::getDbName, Function.identity()));
            log.info("Begin to create database for {}", clusterId);
            for (TableRestoreObject tableRestoreObject : tableRestoreObjects) {
                // Unlike ORACLE mode, the name is used exactly as given, with no case change.
                String targetDatabaseName = tableRestoreObject.getTargetDatabase();
                if (!targetDatabaseMap.containsKey(targetDatabaseName)) {
                    CreateDatabaseParam createDatabaseParam = new CreateDatabaseParam();
                    createDatabaseParam.setDbName(targetDatabaseName);
                    createDatabaseParam.setReadonly(false);
                    // create target database
                    Database database =
                            databaseService.createDatabase(restoreTenantInfo.getRestoreTenantId(), createDatabaseParam);
                    log.info("Create new database={}", targetDatabaseName);
                    // Recording the created database prevents a second create for repeated targets
                    // in the same list.
                    targetDatabaseMap.put(database.getDbName(), database);
                }
            }
        }

        // Written back even in non-ORACLE mode, where the table objects are unchanged.
        context.put("restoreTenantInfo", JsonUtils.unsafeToJson(restoreTenantInfo));

        return context;
    }

    @Override
    public Context rollback(Context context) {
        // no need to do rollback.
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {
        //do nothing
    }
}
