/*
 * Lists one directory of an FTP server or an SMB host and returns it as a FileList of
 * FileDescription entries. Each FTP call opens its own session in connectFtp and closes it in a
 * finally block, so nothing is kept between calls; SMB builds a new SmbFile for each listing.
 * Every protocol value other than "ftp" goes through checkSmb, so an unknown protocol fails only
 * when a method is called. Each listing starts with the "." and ".." entries from selfAndParent,
 * followed by the server's entries, whose full paths are built by child from the directory the
 * server resolved.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Lists the directories of an FTP server (commons-net) or of an SMB host (jcifs). Paths use "/";
 * on SMB they start with the share name ("/share/dir"), and "/" lists the shares.
 */
public class FileBrowser {

    private static final String SEPARATOR = "/";

    /**
     * Compared case-insensitively with "ftp" and "smb"; the constructor does not check it.
     */
    private String protocol;
    private String host;
    /**
     * The value -1 means no port is passed to FTPClient.connect and none is written into the SMB
     * URL.
     */
    private int port;
    /**
     * On SMB a null username means no NtlmPasswordAuthentication is built; on FTP it is passed to
     * login as given.
     */
    private String username;
    private String password;

    /**
     * @param protocol "ftp" or "smb"
     * @param port -1 for the protocol's default port
     */
    public FileBrowser(String protocol, String host, int port, String username, String password) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * @return the FTP working directory after login, or the SMB root "/"
     */
    public String getDefaultDirectory() throws FileBrowserException {
        if (isFtp()) {
            FTPClient ftp = connectFtp();
            try {
                // The working directory is read after login, so it is the login directory that the
                // server reports; disconnect in the finally block runs after this value has been
                // obtained.
                return ftp.printWorkingDirectory();
            } catch (IOException e) {
                throw new FileBrowserException("FTP error on " + host + ": " + e.getMessage(), e);
            } finally {
                disconnect(ftp);
            }
        }
        // SMB needs no connection here, because its root "/" is fixed; only the protocol is
        // checked.
        checkSmb();
        return SEPARATOR;
    }

    /**
     * @return the listing of the directory at this path
     * @throws FileBrowserException if the path is not a directory or the server cannot be read
     */
    public FileList getFileList(String path) throws FileBrowserException {
        if (isFtp()) {
            return getFtpFileList(path);
        }
        checkSmb();
        return getSmbFileList(path);
    }

    private boolean isFtp() {
        return "ftp".equalsIgnoreCase(protocol);
    }

    private void checkSmb() throws FileBrowserException {
        if (!"smb".equalsIgnoreCase(protocol)) {
            throw new FileBrowserException("Unsupported protocol '" + protocol + "': ftp or smb expected");
        }
    }

    /**
     * The order is connect, check the greeting, log in, then switch to passive mode. On success
     * the caller owns the client and must disconnect it; on any failure the client is disconnected
     * before the exception leaves.
     */
    private FTPClient connectFtp() throws FileBrowserException {
        FTPClient ftp = new FTPClient();
        try {
            if (port == -1) {
                ftp.connect(host);
            } else {
                ftp.connect(host, port);
            }
            // After connect, the reply code is the server's greeting, so a code outside 2xx means
            // the server refused the session.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new FileBrowserException("FTP server " + host + " refused the connection: " + ftp.getReplyString());
            }
            if (!ftp.login(username, password)) {
                throw new FileBrowserException("FTP server " + host + " refused the login of user " + username);
            }
            // Passive mode is set after login and governs the later data connections, such as the
            // one listFiles opens.
            ftp.enterLocalPassiveMode();
            return ftp;
        } catch (IOException e) {
            disconnect(ftp);
            throw new FileBrowserException("Cannot connect to FTP server " + host + ": " + e.getMessage(), e);
        } catch (FileBrowserException e) {
            disconnect(ftp);
            throw e;
        }
    }

    /**
     * Errors while disconnecting are swallowed, so a call from a finally block or a catch cannot
     * hide the exception already on its way out.
     */
    private static void disconnect(FTPClient ftp) {
        if (ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    private FileList getFtpFileList(String path) throws FileBrowserException {
        FTPClient ftp = connectFtp();
        try {
            // A relative path is resolved against the login directory; the method returns false
            // when the server rejects the path.
            if (!ftp.changeWorkingDirectory(path)) {
                throw new FileBrowserException("Directory not found on FTP server " + host + ": " + path);
            }
            // Entry paths are built from the server's absolute form of the directory, not from the
            // argument; for example, "sub" asked from "/home/u" gives "/home/u/sub/a.txt" for the
            // file a.txt.
            String dir = ftp.printWorkingDirectory();
            FTPFile[] files = ftp.listFiles();
            if (files == null) {
                throw new FileBrowserException("Cannot list directory " + dir + " on FTP server " + host);
            }
            List<FileDescription> list = selfAndParent(dir);
            for (int i = 0; i < files.length; i++) {
                // The server's own "." and ".." are skipped, because selfAndParent has already
                // added them with full paths; null entries are skipped as well.
                if (files[i] == null || isSelfOrParent(files[i].getName())) {
                    continue;
                }
                list.add(new FileDescription(child(dir, files[i].getName()), files[i].getName(),
                        files[i].isFile(), files[i].isDirectory()));
            }
            return new FileList(list.toArray(new FileDescription[list.size()]));
        } catch (IOException e) {
            throw new FileBrowserException("Cannot list directory " + path + " on FTP server " + host + ": " + e.getMessage(), e);
        } finally {
            disconnect(ftp);
        }
    }

    private FileList getSmbFileList(String path) throws FileBrowserException {
        // Normalises the path; for example, "share\dir\" becomes "share/dir/", then "/share/dir/",
        // then "/share/dir". The root "/" keeps its slash because of the length check.
        String dir = path.replace('\\', '/');
        if (!dir.startsWith(SEPARATOR)) {
            dir = SEPARATOR + dir;
        }
        if (dir.length() > 1 && dir.endsWith(SEPARATOR)) {
            dir = dir.substring(0, dir.length() - 1);
        }
        String url = "smb://" + host + ((port == -1) ? "" : ":" + port) + dir + ((dir.length() > 1) ? SEPARATOR : "");
        NtlmPasswordAuthentication auth = (username == null) ? null
                : new NtlmPasswordAuthentication(null, username, password);
        try {
            SmbFile smbDir = new SmbFile(url, auth);
            // This is also false when the path does not exist, so a missing path and a plain file
            // give the same error.
            if (!smbDir.isDirectory()) {
                throw new FileBrowserException("Directory not found on SMB host " + host + ": " + path);
            }
            SmbFile[] files = smbDir.listFiles();
            List<FileDescription> list = selfAndParent(dir);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                // Names ending in "/", as jcifs gives them for directories and shares, lose that
                // slash, so neither the name nor the built path ends with a separator.
                if (name.endsWith(SEPARATOR)) {
                    name = name.substring(0, name.length() - 1);
                }
                list.add(new FileDescription(child(dir, name), name, files[i].isFile(), files[i].isDirectory()));
            }
            return new FileList(list.toArray(new FileDescription[list.size()]));
        } catch (SmbException e) {
            throw new FileBrowserException("Cannot list directory " + path + " on SMB host " + host + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new FileBrowserException("Invalid SMB path " + path + " on host " + host + ": " + e.getMessage(), e);
        }
    }

    private static boolean isSelfOrParent(String name) {
        return ".".equals(name) || "..".equals(name);
    }

    /**
     * Both entries are marked as directories and not as files. The "." entry carries the
     * directory's own path and ".." carries its parent's path.
     */
    private static List<FileDescription> selfAndParent(String dir) {
        List<FileDescription> list = new ArrayList<FileDescription>();
        list.add(new FileDescription(dir, ".", false, true));
        list.add(new FileDescription(parent(dir), "..", false, true));
        return list;
    }

    /**
     * Avoids a double slash at the root: child("/", "a") gives "/a", and child("/a", "b") gives
     * "/a/b".
     */
    private static String child(String dir, String name) {
        return dir.endsWith(SEPARATOR) ? dir + name : dir + SEPARATOR + name;
    }

    /**
     * The parent of "/a/b" is "/a"; the root is its own parent.
     */
    private static String parent(String dir) {
        // "/a" has its slash at index 0 and yields "/"; a path with no slash at all (index -1)
        // also yields "/".
        int index = dir.lastIndexOf(SEPARATOR);
        if (index <= 0) {
            return SEPARATOR;
        }
        return dir.substring(0, index);
    }
}
