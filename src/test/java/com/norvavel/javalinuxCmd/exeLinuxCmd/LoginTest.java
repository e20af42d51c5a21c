package com.norvavel.javalinuxCmd.exeLinuxCmd;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.*;

/** The jobs against a real SSH server on 127.0.0.1:22 whose files live in a temp folder. */
public class LoginTest {

    private static final String PWD = "<password>";
    private static final Set<String> users = ConcurrentHashMap.newKeySet();
    private static SshServer server;
    private static Path root;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("sshd");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKey);
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(
                false, Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        // Only a correct password reaches users.add, and the trailing || true still accepts a user
        // who is already in the set, so repeated logins pass while each name is recorded once.
        server.setPasswordAuthenticator((user, pwd, s) -> PWD.equals(pwd) && (users.add(user) || true));
        server.setCommandFactory(new ProcessShellCommandFactory());
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Remote paths resolve under root, so an upload to /remote lands in root/remote.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Runs a main in a child JVM, checks its exit status and returns its output. */
    private static String run(int status, Path dir, String... args) throws Exception {
        Path out = dir.resolve("out.txt");
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into out.txt, so stack traces that Login prints on a failed upload show
        // up in the returned text.
        int exit = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start().waitFor();
        String text = new String(Files.readAllBytes(out));
        // The child's output is the assertion message, so a wrong exit status shows what the child
        // printed.
        assertEquals(text, status, exit);
        return text;
    }

    @Test(timeout = 60000)
    public void appUploadsThenRunsTheCommand() throws Exception {
        Path dir = Files.createTempDirectory("app");
        Files.createDirectories(root.resolve("remote"));
        String src = Files.write(dir.resolve("a.txt"), "one\ntwo\n".getBytes()).toString();
        // The command runs as a local process outside the virtual file system, so cat needs the
        // real path under root; seq 99999 puts a long output ahead of the file's two lines.
        String cmd = Files.write(dir.resolve("cmd"), ("seq 99999;cat " + root.resolve("remote/a.txt")).getBytes()).toString();
        String out = run(0, dir, App.class.getName(), "127.0.0.1", "demo", PWD, src, "/remote", cmd);
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(root.resolve("remote/a.txt"))));
        assertTrue(out, out.contains("99999\none\ntwo\nExitCode: 0"));
        // A refused password ends with status 2.
        run(2, dir, App.class.getName(), "127.0.0.1", "demo", "wrong", src, "/remote", cmd);
    }

    @Test
    public void loginWithPrivateKeyAndPassphrase() throws Exception {
        Path dir = Files.createTempDirectory("key");
        // The key is written in PEM format with the passphrase secret, and ssh-keygen must be on
        // the PATH.
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-m", "PEM", "-t", "rsa", "-N", "secret",
                "-f", dir + "/id_rsa").start().waitFor());
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("id_rsa.pub")));
        Files.write(dir.resolve("k.txt"), "key".getBytes());
        Files.createDirectories(root.resolve("keyed"));
        Properties p = new Properties();
        // Because privateKeyPath is non-empty, Login authenticates with the key, so the wrong pwd
        // is never sent.
        p.load(new StringReader("ip=127.0.0.1\nuser=demo\npwd=wrong\nport=22\npassphrase=secret\n"
                + "privateKeyPath=" + dir + "/id_rsa\nsourcePath=" + dir + "/k.txt\ndestinationPath=/keyed"));
        Login.login(p);
        assertEquals("key", new String(Files.readAllBytes(root.resolve("keyed/k.txt"))));
    }

    @Test
    public void ftpUploadsOnceAsEachUser() throws Exception {
        Path dir = Files.createTempDirectory("ftp");
        String name = "E:\\nginx-1.13.7.tar.gz";
        Files.write(dir.resolve(name), "tar".getBytes());
        Files.createDirectories(root.resolve("home/demo/test"));
        // The App test also logs in as demo, so clearing first means only the Ftp run's logins are
        // counted, which must be exactly demo and user.
        users.clear();
        run(0, dir, "-Dip=127.0.0.1", Ftp.class.getName());
        assertEquals("tar", new String(Files.readAllBytes(root.resolve("home/demo/test").resolve(name))));
        assertEquals(new HashSet<>(Arrays.asList("demo", "user")), users);
    }
}
