/*
 * Builds a java command line for a child JVM and reads the child's merged output from a log file.
 * One test waits until the child announces its EMAILNOTIFICATION listener, then saves and sends a
 * notification from this JVM. It expects the notification complete, mailed and logged by the
 * child. The other test checks that "stop" prints the usage and exits with 0.
 */
package com.core.cbx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.command.CommandListenerTest;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.jms.JmsFactory;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs Launcher as a program of its own, on the test database, reaching the JMS broker of this
 * JVM on TCP; the commands are sent from this JVM.
 */
public class LauncherTest {

    private static Process launch(File log, String... args) throws Exception {
        // Six fixed entries come first and the arguments follow, so the main class name lands at
        // index 6.
        String[] command = new String[6 + args.length];
        command[0] = "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "-Ddb.url=" + TestDatabase.URL;
        command[4] = "-Djms.brokerUrl=tcp://localhost:" + TestDatabase.BROKER_PORT;
        // A JTA log directory of its own keeps the child's transaction log apart from this JVM's.
        command[5] = "-Djta.logDir=" + new File(TestDatabase.DIR, "jta-launcher");
        System.arraycopy(args, 0, command, 6, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    private static String read(File log) throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void handlesACommandSentFromAnotherProcess() throws Exception {
        GreenMail smtp = CommandListenerTest.startSmtpServer();
        // Initialised here before the child starts, since the child connects to this JVM's broker
        // port.
        JmsFactory.getInstance().init();
        File log = new File(TestDatabase.DIR, "launcher.log");
        Process launcher = launch(log, Launcher.class.getName(), "start", "test", "EmailNotificationHandler");
        try {
            // Polls the log up to 600 times, 100 ms apart, about a minute, and fails at once with
            // the log as the message if the child has exited.
            for (int i = 0; i < 600 && !read(log).contains("listens to the EMAILNOTIFICATION commands"); i++) {
                assertTrue(read(log), launcher.isAlive());
                Thread.sleep(100);
            }
            DynamicEntity notification = CommandListenerTest.saveNotification("Sent to the launcher", "user-demo");
            assertEquals("complete", CommandListenerTest.sendAndWait(notification).getString("status"));
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            assertTrue(read(log).contains("SUBJECT: Sent to the launcher"));
        } finally {
            // The child is stopped and awaited, and the SMTP server stopped, even when an
            // assertion fails.
            launcher.destroy();
            launcher.waitFor();
            smtp.stop();
        }
    }

    @Test
    public void printsTheUsageForOtherCommands() throws Exception {
        File log = new File(TestDatabase.DIR, "launcher-stop.log");
        // Created here because this test may run before anything else makes the directory, and the
        // log file needs it.
        TestDatabase.DIR.mkdirs();
        assertEquals(0, launch(log, Launcher.class.getName(), "stop").waitFor());
        assertTrue(read(log).contains("Usage: java com.core.cbx.task.Launcher start"));
    }
}
