/*
 * Exit and clear data end the process, so each test runs ProcessEnd in a separate JVM and then
 * reads the state line that ProcessEnd's shutdown hook prints.
 */
package com.ralteria.fastchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exit and clear data end the process: each runs in a child JVM (ProcessEnd) against this JVM's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EndsProcessTest {

    private static String endInChild(String how) throws Exception {
        // Starts the server in this JVM before the child runs; the child sets fastchat.child and
        // connects to this server instead of starting one.
        Host.server();
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Reuses this JVM's Java binary, start-up flags and class path, so the child runs under
        // the same Robolectric setup.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-Dfastchat.child=true", "-Dfastchat.end=" + how, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", ProcessEnd.class.getName()));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, with stderr merged in, so the child cannot stall on a
        // full pipe; the output becomes the message of a failed assert.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, child.waitFor());
        return output;
    }

    @Test
    public void exitDisconnectsStopsTheServiceAndEnds() throws Exception {
        String output = endInChild("exit");
        assertTrue(output, output.contains("ENDED connected=false stopped=com.ralteria.fastchat.services.RosterListenerService prefs="));
        assertTrue(output, output.contains(" cache=true session=true"));
        // The server sees account 100003 go offline once the child has ended.
        Host.await(() -> !Host.server().isOnline("100003"));
    }

    @Test
    public void clearDataYesWipesEverythingAndEnds() throws Exception {
        String output = endInChild("clear");
        // Clearing data leaves no preferences, no cache folder and no valid session.
        assertTrue(output, output.contains("ENDED connected=false stopped=com.ralteria.fastchat.services.RosterListenerService prefs=0 cache=false session=false"));
    }
}
