package com.norvavel.javalinuxCmd.exeLinuxCmd;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class App {

    /**
     * 300000 ms, so the wait for the remote exit status gives up after five minutes.
     */
    private static final int TIME_OUT = 1000 * 5 * 60;
    private final static int SIZE = 4096;




    /**
     * Simple example showing how to use java API.
     *
     * @param args
     *            [0] IP
     * @param args
     *            [1] user name
     * @param args
     *            [2] password
     * @param args
     *            [3] 마스터져지의 상대방 위치
     * @param args
     *            [4] 상대방피일을 옴길 대상위치
     * @param args
     *            [5] 외부실행명령어 파일
     **/

    public static void main(String[] args) {
        /** 마스터져지와 상대방의 IP, username, password **/
        String ip = args[0];
        String user = args[1];
        String pwd = args[2];

        /**
         *srcPath는 마스터져지의 상대방 위치를 의미한다.
         **/
        String srcPath = args[3];
        /** desPath는 상대방피일을 옴길 대상위치를 의미한다. **/
        String desPath = args[4];
        /** 이동시키고 수행할 외부실행명령어 파일**/
        String cmdPath = args[5];

        //위 상대방위치에 대상피일을 상대방측에 연결하여 옴겨준다.
        Login.sshSftp(ip, user, pwd,22, srcPath,desPath);

        try
        {
            /* Read the command to execute from the file */
            String cmd;
            InputStreamReader reader= new InputStreamReader(new FileInputStream(cmdPath));
            int len = 0;
            StringBuffer cmdStr= new StringBuffer();
            char[] buf = new char[SIZE];


            // The whole file, read in 4096-char chunks and joined in order, becomes one command
            // string; it is only read after the SFTP copy has run.
            while((len=reader.read(buf))!=-1){
                cmdStr.append(buf,0,len);
            }
             reader.close();
            cmd = cmdStr.toString();
            System.out.println(cmd);

            /* Create a connection instance */

            Connection conn = new Connection(ip);

            /* Now connect */

            conn.connect();

            /* Authenticate */

            boolean isAuthenticated = conn.authenticateWithPassword(user, pwd);

            // A rejected password comes back as false rather than an exception, so it is thrown
            // here to reach the exit-code-2 path.
            if (isAuthenticated == false)
                throw new IOException("Authentication failed.");

            /* Create a session */

            Session sess = conn.openSession();

            sess.execCommand(cmd);

            // The gobbler drains stdout while we wait, so a full window can't stall the command.
            InputStream stdout = new StreamGobbler(sess.getStdout());

            sess.waitForCondition(ChannelCondition.EXIT_STATUS, TIME_OUT);

            System.out.println("Here is some information about the remote host:");


            /*
             * This basic example does not handle stderr.
             */

            BufferedReader br = new BufferedReader(new InputStreamReader(stdout));

            // Reads until the remote side closes stdout.
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                    break;
                System.out.println(line);
            }


            /* Show exit status, if available (otherwise "null") */

            System.out.println("ExitCode: " + sess.getExitStatus());

            /* Close this session */

            sess.close();

            /* Close the connection */

            conn.close();

        }
        catch (IOException e)
        {
            // Any I/O failure, including a missing command file, ends the process with status 2.
            e.printStackTrace(System.err);
            System.exit(2);
        }
    }
}
