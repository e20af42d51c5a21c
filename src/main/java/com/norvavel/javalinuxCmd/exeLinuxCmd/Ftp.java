/*
 * Hands one host to Login twice: first as a Properties set of credentials, port and paths for
 * Login.login, then as direct arguments to Login.sshSftp with port 22 and the same source file.
 */
package com.norvavel.javalinuxCmd.exeLinuxCmd;

import java.util.Properties;

public class Ftp {
    public static void main(String[] args) {
        // The host comes from the system property ip.
        String ip = System.getProperty("ip", "10.153.78.38");
        Properties properties = new Properties();
        properties.setProperty("ip", ip);
        properties.setProperty("user", "demo");
        properties.setProperty("pwd", "<password>");
        properties.setProperty("port", "22");
        properties.setProperty("privateKeyPath","");
        properties.setProperty("passphrase","");


        properties.setProperty("sourcePath", "E:\\nginx-1.13.7.tar.gz");
        properties.setProperty("destinationPath","/home/demo/test");

        // Matches the destinationPath property, so both calls target one directory.
        String desPath="/home/demo/test";

        Login.login(properties);

        Login.sshSftp(ip,"user","<password>",22,"E:\\nginx-1.13.7.tar.gz",desPath);
    }
}
