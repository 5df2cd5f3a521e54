package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * The software packages the platform keeps: a metadb row (table software_package) for each package and
 * its file, of the row's file name, in the package directory (setting ocp.software-package.dir).
 */
@Slf4j
@Service
public class SoftwarePackageService {

    private static final String SELECT_PACKAGE =
            "SELECT id, file_name, type, version, build_number, architecture FROM software_package";

    private static final RowMapper<SoftwarePackageMeta> PACKAGE_ROW_MAPPER = (rs, rowNum) ->
            SoftwarePackageMeta.builder()
                    .id(rs.getLong("id"))
                    .fileName(rs.getString("file_name"))
                    .type(FileType.valueOf(rs.getString("type")))
                    .version(new Version(rs.getString("version")))
                    .buildNumber(rs.getString("build_number"))
                    .architecture(rs.getString("architecture"))
                    .build();

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Value("${ocp.software-package.dir:software-packages}")
    private String packageDir;

    /**
     * The package whose file has the given name.
     *
     * @throws UnexpectedException FILE_META_NOT_FOUND when no package has it
     */
    public SoftwarePackageMeta nullSafeGetPackageByName(String fileName) {
        Validate.notBlank(fileName, "fileName must not be blank");
        List<SoftwarePackageMeta> metas =
                jdbcTemplate.query(SELECT_PACKAGE + " WHERE file_name = ?", PACKAGE_ROW_MAPPER, fileName);
        if (metas.isEmpty()) {
            throw new UnexpectedException(ErrorCodes.FILE_META_NOT_FOUND,
                    FileType.OB_BACKUP_AGENT_INSTALL_PACKAGE, fileName);
        }
        return metas.get(0);
    }

    /**
     * The packages of the given kind, in the order they were added.
     */
    public List<SoftwarePackageMeta> listPackageMetas(FileType type) {
        Validate.notNull(type, "type must not be null");
        return jdbcTemplate.query(SELECT_PACKAGE + " WHERE type = ? ORDER BY id", PACKAGE_ROW_MAPPER, type.name());
    }

    /**
     * The file of the package in the package directory.
     *
     * @throws UnexpectedException FILE_META_NOT_FOUND when the file is not there
     */
    public Path getPackageFile(SoftwarePackageMeta packageMeta) {
        Validate.notNull(packageMeta, "packageMeta must not be null");
        Validate.notBlank(packageMeta.getFileName(), "fileName of package %s is blank", packageMeta.getId());
        Path directory = Paths.get(packageDir).toAbsolutePath().normalize();
        Path file = directory.resolve(packageMeta.getFileName()).normalize();
        // The file name is a plain name; anything that leads out of the directory is refused.
        Validate.isTrue(directory.equals(file.getParent()), "invalid package file name: %s",
                packageMeta.getFileName());
        if (!Files.isRegularFile(file)) {
            log.warn("package file not found, packageId={}, file={}", packageMeta.getId(), file);
            throw new UnexpectedException(ErrorCodes.FILE_META_NOT_FOUND, packageMeta.getType(),
                    packageMeta.getFileName());
        }
        return file;
    }
}
