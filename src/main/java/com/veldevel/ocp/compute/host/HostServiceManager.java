package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Records which services are placed on which hosts (table host_service): a host holds at most one
 * service of each type, with the service's name, version and the software package it runs.
 */
@Slf4j
@Service
public class HostServiceManager {

    /**
     * The version of a software package as stored on a service: its version and build number.
     */
    private static final String PACKAGE_VERSION_SQL =
            "(SELECT CONCAT_WS('-', version, build_number) FROM software_package WHERE id = ?)";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private HostService hostService;

    /**
     * Places the service on the host, with the version of the given software package.
     *
     * @throws UnexpectedException when the host does not exist or already holds a service of the type
     */
    public void reserveHost(Long hostId, HostServiceType serviceType, String serviceName, Long softwareId) {
        validate(hostId, serviceType, serviceName);
        insert(hostId, serviceType, serviceName, "INSERT INTO host_service "
                + "(host_id, type, name, version, software_package_id) VALUES (?, ?, ?, " + PACKAGE_VERSION_SQL
                + ", ?)", hostId, serviceType.name(), serviceName, softwareId, softwareId);
    }

    /**
     * Places the service on the host with the given version.
     *
     * @throws UnexpectedException when the host does not exist or already holds a service of the type
     */
    public void reserveHost(Long hostId, HostServiceType serviceType, String serviceName, String serviceVersion,
            Long softwareId) {
        validate(hostId, serviceType, serviceName);
        insert(hostId, serviceType, serviceName, "INSERT INTO host_service "
                + "(host_id, type, name, version, software_package_id) VALUES (?, ?, ?, ?, ?)",
                hostId, serviceType.name(), serviceName, serviceVersion, softwareId);
    }

    /**
     * Records that the service on the host now runs the given software package, and its version.
     *
     * @throws UnexpectedException when the host holds no such service
     */
    public void updateServiceVersion(Long hostId, HostServiceType serviceType, String serviceName, Long softwareId) {
        validate(hostId, serviceType, serviceName);
        int updated = jdbcTemplate.update("UPDATE host_service SET software_package_id = ?, version = "
                + PACKAGE_VERSION_SQL + " WHERE host_id = ? AND type = ? AND name = ?",
                softwareId, softwareId, hostId, serviceType.name(), serviceName);
        if (updated == 0) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED,
                    String.format("service %s of type %s on host id=%s", serviceName, serviceType, hostId));
        }
        log.info("host service version updated, hostId={}, type={}, name={}, softwareId={}", hostId, serviceType,
                serviceName, softwareId);
    }

    /**
     * Removes the service of the type from the host; nothing happens when the host holds none.
     */
    public void unReserveHost(Long hostId, HostServiceType serviceType) {
        Validate.notNull(hostId, "hostId must not be null");
        Validate.notNull(serviceType, "serviceType must not be null");
        int deleted = jdbcTemplate.update("DELETE FROM host_service WHERE host_id = ? AND type = ?",
                hostId, serviceType.name());
        log.info("host unreserved, hostId={}, type={}, removed services={}", hostId, serviceType, deleted);
    }

    /**
     * The name of the database cluster service (type OB_CLUSTER) placed on the host, if any.
     */
    public Optional<String> getHostServiceNameFromHostId(Long hostId) {
        Validate.notNull(hostId, "hostId must not be null");
        List<String> names = jdbcTemplate.queryForList(
                "SELECT name FROM host_service WHERE host_id = ? AND type = ? ORDER BY id", String.class,
                hostId, HostServiceType.OB_CLUSTER.name());
        return names.stream().findFirst();
    }

    private void validate(Long hostId, HostServiceType serviceType, String serviceName) {
        Validate.notNull(hostId, "hostId must not be null");
        Validate.notNull(serviceType, "serviceType must not be null");
        Validate.notBlank(serviceName, "serviceName must not be blank");
    }

    private void insert(Long hostId, HostServiceType serviceType, String serviceName, String sql, Object... args) {
        if (!hostService.hostExists(hostId)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, "host id=" + hostId);
        }
        try {
            jdbcTemplate.update(sql, args);
        } catch (DuplicateKeyException e) {
            throw new UnexpectedException(e, ErrorCodes.BACKUP_OPS_AGENT_HOST_OCCUPIED);
        }
        log.info("host reserved, hostId={}, type={}, name={}", hostId, serviceType, serviceName);
    }
}
