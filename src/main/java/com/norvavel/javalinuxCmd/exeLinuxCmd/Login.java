package com.norvavel.javalinuxCmd.exeLinuxCmd;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3FileHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Login {

    private final static int SIZE = 4096;

    /** Logs in with the password and uploads srcPath into the remote folder desPath. */
    public static void sshSftp(String ip, String user, String pwd, int port, String srcPath, String desPath) {
        upload(ip, user, pwd, port, "", null, srcPath, desPath);
    }

    /** The same upload from properties; a privateKeyPath, with its passphrase, replaces the password. */
    public static void login(Properties p) {
        upload(p.getProperty("ip"), p.getProperty("user"), p.getProperty("pwd"),
                Integer.parseInt(p.getProperty("port")), p.getProperty("privateKeyPath"),
                p.getProperty("passphrase"), p.getProperty("sourcePath"), p.getProperty("destinationPath"));
    }

    private static void upload(String ip, String user, String pwd, int port, String keyPath,
                               String passphrase, String srcPath, String desPath) {
        Connection conn = new Connection(ip, port);
        try {
            conn.connect();
            boolean isAuthenticated = keyPath.isEmpty()
                    ? conn.authenticateWithPassword(user, pwd)
                    : conn.authenticateWithPublicKey(user, new File(keyPath), passphrase);
            if (!isAuthenticated)
                throw new IOException("Authentication failed.");

            // The file keeps its name in desPath, replacing one of that name.
            File src = new File(srcPath);
            SFTPv3Client client = new SFTPv3Client(conn);
            SFTPv3FileHandle handle = client.createFileTruncate(desPath + "/" + src.getName());
            FileInputStream fis = new FileInputStream(src);
            byte[] buf = new byte[SIZE];
            long offset = 0;
            int len;
            while ((len = fis.read(buf)) != -1) {
                client.write(handle, offset, buf, 0, len);
                offset += len;
            }
            fis.close();
            client.closeFile(handle);
            client.close();
        } catch (IOException e) {
            // Neither caller catches, so a failed upload is only reported.
            e.printStackTrace(System.err);
        } finally {
            conn.close();
        }
    }
}
