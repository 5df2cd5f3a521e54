/*
 * Reads hosts from metadb through JdbcTemplate. Each public lookup queries table host with
 * SELECT_HOST and HOST_ROW_MAPPER, then passes the rows to withServices, which fills every host's
 * services from table host_service in one more query keyed by the collected ids. The single-host
 * lookups throw UnexpectedException when no row matches, while the list lookups return what
 * matches, possibly nothing. placeholders builds the "?" lists for the IN clauses.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Reads the managed hosts from metadb (table host), each with the services placed on it (table
 * host_service).
 */
@Slf4j
@Service
public class HostService {

    private static final String SELECT_HOST =
            "SELECT id, inner_ip_address, ssh_port, status, publish_ports FROM host";

    /**
     * A null status stays null; any other text must match a HostStatus constant name exactly, or
     * valueOf throws while the query runs. ssh_port is read as Integer so that SQL NULL gives
     * null, not 0.
     */
    private static final RowMapper<Host> HOST_ROW_MAPPER = (rs, rowNum) -> {
        String status = rs.getString("status");
        return Host.builder()
                .id(rs.getLong("id"))
                .innerIpAddress(rs.getString("inner_ip_address"))
                .sshPort(rs.getObject("ssh_port", Integer.class))
                .status(status == null ? null : HostStatus.valueOf(status))
                .publishPorts(rs.getString("publish_ports"))
                .build();
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * @throws UnexpectedException when no host has the id
     */
    public Host findHost(Long id) {
        Validate.notNull(id, "host id must not be null");
        List<Host> hosts = jdbcTemplate.query(SELECT_HOST + " WHERE id = ?", HOST_ROW_MAPPER, id);
        if (hosts.isEmpty()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, "host id=" + id);
        }
        // withServices returns the same list it is given, so this is the first row the query
        // returned.
        return withServices(hosts).get(0);
    }

    public boolean hostExists(Long id) {
        if (id == null) {
            return false;
        }
        // queryForObject may return null, which the check turns into false along with a zero
        // count.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM host WHERE id = ?", Integer.class, id);
        return count != null && count > 0;
    }

    /**
     * The hosts of the given ids that exist, in the order of the ids.
     */
    public List<Host> findHosts(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        // One "?" per element of ids, in the same order as the bound values; a duplicate id gets
        // its own placeholder.
        List<Host> hosts = jdbcTemplate.query(SELECT_HOST + " WHERE id IN (" + placeholders(ids.size()) + ")",
                HOST_ROW_MAPPER, ids.toArray());
        Map<Long, Host> hostById = withServices(hosts).stream()
                .collect(Collectors.toMap(Host::getId, Function.identity()));
        // The result follows the order of ids, not the query's order. For example, ids [5, 3, 9]
        // with no host 9 gives hosts 5 and 3.
        return ids.stream().filter(hostById::containsKey).map(hostById::get).collect(Collectors.toList());
    }

    /**
     * @throws UnexpectedException when no host has the address and SSH port
     */
    public Host findByInnerIpAddressAndSshPort(String innerIpAddress, Integer sshPort) {
        Validate.notBlank(innerIpAddress, "innerIpAddress must not be blank");
        Validate.notNull(sshPort, "sshPort must not be null");
        List<Host> hosts = jdbcTemplate.query(SELECT_HOST + " WHERE inner_ip_address = ? AND ssh_port = ?",
                HOST_ROW_MAPPER, innerIpAddress, sshPort);
        if (hosts.isEmpty()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED,
                    "host " + innerIpAddress + ":" + sshPort);
        }
        return withServices(hosts).get(0);
    }

    /**
     * The hosts that can take a service of the given types: those whose services are all of these
     * types, hosts without any service included.
     */
    public List<Host> findAvailableHosts(List<HostServiceType> serviceTypes) {
        Validate.notNull(serviceTypes, "serviceTypes must not be null");
        // Services are loaded for every host before filtering. allMatch on an empty stream is
        // true, so a host with no services passes. With [BACKUP_AGENT], a host carrying OB_CLUSTER
        // is dropped.
        List<Host> hosts = withServices(jdbcTemplate.query(SELECT_HOST + " ORDER BY id", HOST_ROW_MAPPER));
        return hosts.stream()
                .filter(host -> host.getServices().stream()
                        .allMatch(service -> serviceTypes.contains(service.getType())))
                .collect(Collectors.toList());
    }

    /**
     * The hosts that carry the service of the given type and name; no user permission is checked.
     */
    public List<Host> findByServiceTypeAndServiceNameNoAuth(HostServiceType serviceType, String serviceName) {
        Validate.notNull(serviceType, "serviceType must not be null");
        Validate.notBlank(serviceName, "serviceName must not be blank");
        // The subquery compares type with the enum constant name, the same form withServices reads
        // back.
        List<Host> hosts = jdbcTemplate.query(SELECT_HOST
                + " WHERE id IN (SELECT host_id FROM host_service WHERE type = ? AND name = ?) ORDER BY id",
                HOST_ROW_MAPPER, serviceType.name(), serviceName);
        return withServices(hosts);
    }

    /**
     * Sets the services of each host, read in one query.
     */
    private List<Host> withServices(List<Host> hosts) {
        // Returning early avoids sending "IN ()", which is not valid SQL.
        if (hosts.isEmpty()) {
            return hosts;
        }
        List<Long> hostIds = hosts.stream().map(Host::getId).collect(Collectors.toList());
        Map<Long, List<Host.ServiceSummary>> servicesByHostId = new HashMap<>();
        // The row callback groups services by host_id; ORDER BY id keeps each host's services in
        // the order of their host_service ids. A type that is not a HostServiceType name makes
        // valueOf throw.
        jdbcTemplate.query("SELECT host_id, type, name FROM host_service WHERE host_id IN ("
                + placeholders(hostIds.size()) + ") ORDER BY id", rs -> {
                    servicesByHostId.computeIfAbsent(rs.getLong("host_id"), id -> new ArrayList<>())
                            .add(Host.ServiceSummary.builder()
                                    .type(HostServiceType.valueOf(rs.getString("type")))
                                    .name(rs.getString("name"))
                                    .build());
                }, hostIds.toArray());
        // A host with no service rows gets an empty list, so later filters never see null
        // services. The Host objects are changed in place.
        hosts.forEach(host -> host.setServices(
                servicesByHostId.getOrDefault(host.getId(), new ArrayList<>())));
        return hosts;
    }

    private static String placeholders(int count) {
        // For example, a count of 3 gives "?, ?, ?".
        return String.join(", ", Collections.nCopies(count, "?"));
    }
}
