"""Agent stand-in: a small HTTP server that answers the requests AgentExecutor sends to a host's agent.

This is NOT the real agent. The real agent runs on each managed host, and no such host can be had here.
The stand-in does the file and directory work for real on this machine's paths (write a config file,
prepare and remove agent directories, find, test, dump, size and clean backup files on file (NFS) storage,
directory size and permission, disk usage); it only acknowledges package and process commands (packages
"installed" through it are kept in memory), and keeps the started/stopped state of backup agents in memory.
Object storage is not reachable from it. Its backup files are already text in the dump format that
PhysicalBackupFileParser reads, so a dump returns the file's text.

Start: python3 stubs/agent/agent_stub.py --port PORT [--bind 127.0.0.1] [--file-backup-root /obbackup]
(loopback addresses only; clean-storage paths are relative to the file backup root, as the cleaner sends them)
Requests are POSTs with a JSON body (the package upload takes the raw file); answers are JSON.
"""
import argparse
import json
import os
import pwd
import shutil
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

# Directories of the backup agents below their install path: prepared by prepare-directories, removed by
# clean-files. Config files go to etc/ (the platform writes etc/agentserver.conf and etc/agentrestore.conf).
AGENT_DIRS = ("etc", "log", "run")
FILE_STORAGE_TYPES = ("file", "nfs")
FILE_PREFIX = "file://"
OBJECT_STORAGE_MESSAGE = "object storage is not reachable from the agent stand-in"
FILE_BACKUP_ROOT = "/obbackup"  # set by --file-backup-root

_lock = threading.Lock()
_online = {}  # (installPath, backup agent type) -> running
_packages = []  # {name, version, release, architecture} of the packages installed through the stand-in

class AgentError(Exception):
    """A request the stand-in refuses or cannot carry out; answered with status and message."""

    def __init__(self, status, message):
        super().__init__(message)
        self.status = status

def _require(req, field):
    value = req.get(field)
    if value is None or value == "":
        raise AgentError(400, field + " must be set")
    return value

def _strip_prefix(text):
    return text[len(FILE_PREFIX):] if text.startswith(FILE_PREFIX) else text

def _local_path(text, field="path"):
    """The absolute local path a request names, with a "file://" prefix dropped."""
    if text is None or text == "":
        raise AgentError(400, field + " must be set")
    if "://" in text and not text.startswith(FILE_PREFIX):
        raise AgentError(500, OBJECT_STORAGE_MESSAGE)
    path = _strip_prefix(text)
    if not os.path.isabs(path):
        raise AgentError(400, "%s must be an absolute path: %s" % (field, text))
    return os.path.normpath(path)

def _is_file_storage(req):
    return str(req.get("backupStorageType") or "").lower() in FILE_STORAGE_TYPES

def _storage_path(req):
    """The local path of a storage request: bucketName (the root directory, may be unset) joined with objectName."""
    bucket, name = _strip_prefix(req.get("bucketName") or ""), _strip_prefix(req.get("objectName") or "")
    return _local_path(os.path.join(bucket, name) if bucket else name, "objectName")

def _backup_root_path(req):
    """The local path of a clean-storage request: backupFilePath lies below the file backup root, led by "/"."""
    path = _strip_prefix(_require(req, "backupFilePath")).lstrip("/")
    return _local_path(os.path.join(FILE_BACKUP_ROOT, path), "backupFilePath")

def _not_root(path):
    if path == os.sep:
        raise AgentError(400, "refusing to work on / itself")
    return path

def _install_path(req):
    return _not_root(_local_path(req.get("installPath"), "installPath"))

def _remove(path):
    if os.path.isdir(_not_root(path)) and not os.path.islink(path):
        shutil.rmtree(path)
    else:
        os.remove(path)

def _used_bytes(path):
    if not os.path.isdir(path) or os.path.islink(path):
        return os.lstat(path).st_size
    return sum(os.lstat(os.path.join(root, name)).st_size for root, _d, names in os.walk(path) for name in names)

def _existing(path):
    if not os.path.lexists(path):
        raise AgentError(500, "path does not exist: " + path)
    return path

def _read_text(path):
    if not os.path.isfile(_existing(path)):
        raise AgentError(500, "not a file: " + path)
    return Path(path).read_text(encoding="utf-8", errors="replace")

def _agent_types(req):
    kind = str(_require(req, "backupAgentType")).upper()
    if kind not in ("BACKUP", "RESTORE", "BACKUP_RESTORE"):
        raise AgentError(400, "unknown backupAgentType: " + kind)
    install = _install_path(req)
    return [(install, t) for t in (["BACKUP", "RESTORE"] if kind == "BACKUP_RESTORE" else [kind])]

# --- backup agents -----------------------------------------------------------------------------------

def config_file(req):
    target = os.path.join(_install_path(req), _require(req, "configFilePath"))
    if req.get("configContent") is None:
        raise AgentError(400, "configContent must be set")
    os.makedirs(os.path.dirname(target), exist_ok=True)
    Path(target).write_text(req["configContent"], encoding="utf-8")

def _set_online(running):
    def handler(req):
        with _lock:
            _online.update({key: running for key in _agent_types(req)})
    return handler

def agent_online(req):
    with _lock:
        return all(_online.get(key, False) for key in _agent_types(req))

def prepare_directories(req):
    install = _install_path(req)
    for name in AGENT_DIRS:
        os.makedirs(os.path.join(install, name), exist_ok=True)

def clean_files(req):
    install = _install_path(req)
    for name in AGENT_DIRS:
        if os.path.lexists(os.path.join(install, name)):
            _remove(os.path.join(install, name))

def clean_data(req):
    directory = _not_root(_local_path(req.get("cleanDirectory"), "cleanDirectory"))
    cutoff = time.time() - int(_require(req, "expireDays")) * 86400
    for root, _dirs, files in os.walk(directory):
        for name in files:
            path = os.path.join(root, name)
            if os.lstat(path).st_mtime < cutoff:
                os.remove(path)

# --- backup files --------------------------------------------------------------------------------------

def find_files(req):
    """Like a local listing: a file gives itself; a directory its direct entries, or recursively its leaves
    (files and empty directories); with directoryOnly only directories (recursively: all below), each
    ending in "/" as the callers of a directory listing expect."""
    path, recursive, dirs_only = _local_path(req.get("path")), bool(req.get("recursive")), bool(req.get("directoryOnly"))
    if not os.path.isdir(path):
        return {"files": [] if dirs_only or not os.path.lexists(path) else [path]}
    if not recursive:
        entries = [os.path.join(path, name) for name in sorted(os.listdir(path))]
        return {"files": [e + "/" if dirs_only else e for e in entries if os.path.isdir(e) or not dirs_only]}
    files = []
    for root, dirs, names in os.walk(path):
        dirs.sort()
        if dirs_only:
            files.extend(os.path.join(root, d) + "/" for d in dirs)
        else:
            files.extend(os.path.join(root, n) for n in sorted(names))
            if not dirs and not names and root != path:
                files.append(root)
    return {"files": files}

def file_exists(req):
    return os.path.exists(_local_path(req.get("path")))

def dump_logical(req):
    return {"content": _read_text(_local_path(req.get("path")))}

def dump_physical(req):
    return {"content": _read_text(_local_path(req.get("backupFilePath"), "backupFilePath"))}

def dump_physical_check(req):
    uri = _require(req, "backupFilePath")
    exist = os.path.exists(_local_path(uri, "backupFilePath"))
    return {"content": "[check_exist]\nuri: %s\nexist: %s\n" % (uri, "true" if exist else "false")}

def _clean(path):
    if not os.path.lexists(path):
        return {"successful": True, "message": "nothing to delete, path does not exist: " + path}
    _remove(path)
    return {"successful": True, "message": "deleted " + path}

def list_physical(req):
    """The entries below the path (all files, or only the direct entries), relative to bucketName if set."""
    path = _storage_path(req)
    base = _local_path(req["bucketName"], "bucketName") if req.get("bucketName") else None
    if req.get("mode") == "only_direct":
        entries = [os.path.join(path, n) for n in sorted(os.listdir(path))] if os.path.isdir(path) else []
    else:
        entries = [os.path.join(r, n) for r, _d, names in os.walk(path) for n in sorted(names)]
    contents = [os.path.relpath(e, base) if base else e for e in entries]
    return {"successful": True, "message": None, "files": {"contents": contents}}

def backup_file_size(req):
    path = _storage_path(req)
    if not os.path.lexists(path):
        return {"successful": False, "message": "path does not exist: " + path, "size": None}
    return {"successful": True, "message": None, "size": _used_bytes(path)}

def storage_test(req):
    """Writes, reads back and deletes a probe file below the path (created if missing)."""
    path = _storage_path(req)
    os.makedirs(path, exist_ok=True)
    probe = Path(path, ".agent_stub_probe_%d_%d" % (os.getpid(), time.time_ns()))
    probe.write_text("probe", encoding="utf-8")
    try:
        same = probe.read_text(encoding="utf-8") == "probe"
    finally:
        probe.unlink()
    return {"successful": same, "message": None if same else "probe file read back differs: " + str(probe)}

def _storage_only_on_file(handler, typed=True):
    """Object-storage requests (by backupStorageType, when typed) get an unsuccessful answer; local OS errors
    become the answer's message."""
    def wrapped(req):
        if typed and not _is_file_storage(req):
            return {"successful": False, "message": OBJECT_STORAGE_MESSAGE}
        try:
            return handler(req)
        except OSError as e:
            return {"successful": False, "message": str(e)}
    return wrapped

# --- files, system, packages, processes -------------------------------------------------------------------

def directory_used_bytes(req):
    return {"directoryUsedBytes": _used_bytes(_existing(_local_path(req.get("path"))))}

def directory_permission(req):
    """ACCESS_WRITE: the user may create entries in the directory (write and search rights)."""
    directory, user = _local_path(req.get("directory"), "directory"), _require(req, "user")
    if _require(req, "permission") != "ACCESS_WRITE":
        raise AgentError(400, "unknown permission: " + str(req["permission"]))
    try:
        entry = pwd.getpwnam(user)
    except KeyError:
        return "USER_NOT_EXIST"
    if not os.path.isdir(directory):
        return "DIRECTORY_NOT_EXIST"
    if entry.pw_uid == os.geteuid():
        allowed = os.access(directory, os.W_OK | os.X_OK)
    elif entry.pw_uid == 0:
        allowed = True
    else:
        st = os.stat(directory)  # owner, group (primary or supplementary) or other bits, as the kernel checks
        shift = 6 if st.st_uid == entry.pw_uid else 3 if st.st_gid in os.getgrouplist(user, entry.pw_gid) else 0
        allowed = (st.st_mode >> shift) & 3 == 3
    return "HAS_PERMISSION" if allowed else "NO_PERMISSION"

def disk_usage(req):
    usage = shutil.disk_usage(_existing(_local_path(req.get("path"))))
    used_and_free = usage.used + usage.free
    return {"totalSizeBytes": usage.total, "usedSizeBytes": usage.used, "availableSizeBytes": usage.free,
            "usedPercent": round(usage.used * 100.0 / used_and_free, 2) if used_and_free else 0.0}

def package_info(req):
    name = _require(req, "name")
    with _lock:
        return {"packageInfoList": [dict(p) for p in _packages if p["name"] == name]}

def package_install(file_name):
    """Records the package its file name names: name-version-release.architecture.rpm, e.g.
    agent-1.2.3-20240101.el7.x86_64.rpm; it replaces an installed one of the same name and architecture."""
    rest, _, arch = (file_name[:-4] if file_name.lower().endswith(".rpm") else file_name).rpartition(".")
    parts = rest.rsplit("-", 2)
    if len(parts) != 3 or not all(parts) or not arch:
        raise AgentError(400, "not a package file name (name-version-release.arch.rpm): " + file_name)
    package = {"name": parts[0], "version": parts[1], "release": parts[2], "architecture": arch}
    with _lock:
        _packages[:] = [p for p in _packages
                        if (p["name"], p["architecture"]) != (package["name"], package["architecture"])]
        _packages.append(package)

def package_uninstall(req):
    name, version = _require(req, "name"), req.get("version")
    with _lock:
        _packages[:] = [p for p in _packages if p["name"] != name or (version and p["version"] != version)]

def acknowledge(req):  # package and process commands, and agent log cleaning: nothing to do here
    return None

ROUTES = {
    "/api/v1/backup-agent/config-file": config_file,
    "/api/v1/backup-agent/start": _set_online(True),
    "/api/v1/backup-agent/stop": _set_online(False),
    "/api/v1/backup-agent/online": agent_online,
    "/api/v1/backup-agent/prepare-directories": prepare_directories,
    "/api/v1/backup-agent/clean-files": clean_files,
    "/api/v1/backup-agent/clean-log": acknowledge,
    "/api/v1/backup-agent/clean-data": clean_data,
    "/api/v1/backup/file/find": find_files,
    "/api/v1/backup/file/exists": file_exists,
    "/api/v1/backup/file/dump-logical": dump_logical,
    "/api/v1/backup/file/dump-physical": dump_physical,
    "/api/v1/backup/file/dump-physical-check": dump_physical_check,
    "/api/v1/backup/file/clean-physical": _storage_only_on_file(lambda req: _clean(_storage_path(req))),
    "/api/v1/backup/file/clean-storage": _storage_only_on_file(  # file storage only: no backupStorageType
        lambda req: _clean(_backup_root_path(req)), typed=False),
    "/api/v1/backup/file/list-physical": _storage_only_on_file(list_physical),
    "/api/v1/backup/file/size": _storage_only_on_file(backup_file_size),
    "/api/v1/backup/storage/test": _storage_only_on_file(storage_test),
    "/api/v1/file/directory-used-bytes": directory_used_bytes,
    "/api/v1/file/directory-permission": directory_permission,
    "/api/v1/system/disk-usage": disk_usage,
    "/api/v1/package/info": package_info,
    "/api/v1/package/uninstall": package_uninstall,
    "/api/v1/process/force-stop": acknowledge,
}
PACKAGE_INSTALL = "/api/v1/package/install"

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _answer(self, status, value):
        body = json.dumps(value).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url, length = urlsplit(self.path), int(self.headers.get("Content-Length") or 0)
        try:
            if url.path == PACKAGE_INSTALL:  # the package file itself is read and dropped
                while length > 0:
                    length -= len(self.rfile.read(min(length, 1 << 20))) or length  # or stop at EOF
                package_install((parse_qs(url.query).get("fileName") or [""])[0])
                return self._answer(200, {})
            body = self.rfile.read(length)
            if url.path not in ROUTES:
                return self._answer(404, {"message": "unknown path: " + url.path})
            req = json.loads(body or b"{}")
            if not isinstance(req, dict):
                raise AgentError(400, "the request body must be a JSON object")
            result = ROUTES[url.path](req)
            self._answer(200, {} if result is None else result)
        except AgentError as e:
            self._answer(e.status, {"message": str(e)})
        except ValueError as e:
            self._answer(400, {"message": "bad request: %s" % e})
        except Exception as e:  # an OS error or a fault of the stand-in: the caller sees a failed request
            self._answer(500, {"message": "%s: %s" % (type(e).__name__, e)})

    def do_GET(self):
        known = urlsplit(self.path).path in ROUTES or urlsplit(self.path).path == PACKAGE_INSTALL
        self._answer(405 if known else 404, {"message": ("use POST for " if known else "unknown path: ") + self.path})

def main():
    global FILE_BACKUP_ROOT
    parser = argparse.ArgumentParser(description="Stand-in for the agent of a managed host (not the real agent).")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--bind", default="127.0.0.1", help="a loopback address")
    parser.add_argument("--file-backup-root", default=FILE_BACKUP_ROOT, help="the root of clean-storage paths")
    args = parser.parse_args()
    FILE_BACKUP_ROOT = args.file_backup_root
    if not (args.bind.startswith("127.") or args.bind == "::1"):
        sys.exit("--bind must be a loopback address, not " + args.bind)
    server_class = type("Server", (ThreadingHTTPServer,), {
        "address_family": socket.AF_INET6 if ":" in args.bind else socket.AF_INET, "daemon_threads": True})
    server = server_class((args.bind, args.port), Handler)
    print("agent stand-in listening on %s port %d" % (args.bind, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
