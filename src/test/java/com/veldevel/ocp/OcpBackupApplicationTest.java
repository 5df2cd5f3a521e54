package com.veldevel.ocp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The start job: the application context of the real application class comes up against MariaDB.
 */
@SpringBootTest
class OcpBackupApplicationTest {
    @Autowired
    private DataSource dataSource;

    @Test
    void contextStartsAgainstMetadb() throws Exception {
        try (var connection = dataSource.getConnection()) {
            assertTrue(connection.isValid(5));
        }
    }
}
