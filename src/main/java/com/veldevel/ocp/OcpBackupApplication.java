package com.veldevel.ocp;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the backup and restore service: every component under com.veldevel, the metadb mappers
 * and the scheduled jobs.
 */
@SpringBootApplication(scanBasePackages = "com.veldevel")
@MapperScan("com.veldevel.ocp.backup.internal.metadb.dao")
@EnableScheduling
public class OcpBackupApplication {
    public static void main(String[] args) {
        SpringApplication.run(OcpBackupApplication.class, args);
    }
}
