/*
 * Runs TVPTool in a child JVM, as a user would. It uses a temporary working directory whose
 * eaims.properties gives a SIMBAD URL on port 18082 and no Flight Dynamics. Each run records the
 * child's exit status and its combined output. This lets the tests check the usage text and the
 * missing Flight Dynamics settings. They also check a name lookup against the stub SIMBAD server,
 * the unknown-name case, and a service that has stopped. One test instead calls Config in this JVM
 * with a file that does not exist.
 */
package esa.isoc.tvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TVPTool started as a user starts it, in a working directory whose
 * eaims.properties names a SIMBAD service and no Flight Dynamics.
 */
public class TVPToolMainTest {

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private static File workDir;
    private static String output;

    @BeforeClass
    public static void writeSettings() throws Exception {
        // The child runs in this directory, so the eaims.properties written here is the one it
        // reads.
        workDir = Files.createTempDirectory("tvp").toFile();
        Files.write(new File(workDir, "eaims.properties").toPath(),
                        "tvp.version=test\nsimbad.url=http://localhost:18082/simbad\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Runs TVPTool with the arguments; returns its exit status and keeps its output. */
    private static int tvpTool(String... args) throws Exception {
        // The class path holds the built classes plus the jar that holds the Commons Logging
        // LogFactory class.
        String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
                        + new File(LogFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", classPath, TVPTool.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means logged errors and stack traces appear in output.
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // All output is drained before waitFor, so the child cannot block on a full pipe.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
        }
        output = text.toString();
        return process.waitFor();
    }

    @Test
    public void noArgumentLogsUsage() throws Exception {
        assertEquals(1, tvpTool());
        assertTrue(output, output.contains("Usage: java esa.isoc.tvp.TVPTool ra=# dec=#"));
    }

    @Test
    public void missingSettingsFailClearly() {
        // This changes the file name only in this JVM. A file that cannot be read fails with a
        // message naming it.
        Config.PROP_FILE_NAME = "no-such.properties";
        RuntimeException e = assertThrows(RuntimeException.class, Config::getInstance);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Could not read no-such.properties: "));
    }

    @Test
    public void visibilityNeedsFlightDynamics() throws Exception {
        tvpTool("ra=266.4", "dec=-28.93", "dither=hex", "startDate=16/10/2009", "endDate=20/10/2009", "duration=1800");
        assertTrue(output, output.contains("RuntimeException: Property undefined: fd.host and/or fd.port"));
    }

    @Test
    public void sourceNameLookup() throws Exception {
        // This starts the stub SIMBAD server on 18082, the port named by simbad.url.
        Process simbad = new ProcessBuilder(JAVA, "stubs/SimbadServer.java", "18082", "stubs/simbad-catalogue.txt")
                        .redirectErrorStream(true).start();
        try {
            // Reading its first line waits for the startup banner, so the server is listening
            // before the tool queries it.
            new BufferedReader(new InputStreamReader(simbad.getInputStream())).readLine();
            assertEquals(0, tvpTool("Sgr_Aasterisk"));
            assertTrue(output, output.contains("ascension=266.41683&declination=-29.00781"));
            // Exit status 2 marks a name that SIMBAD does not know.
            assertEquals(2, tvpTool("No_Such_Source"));
        } finally {
            simbad.destroy();
            simbad.waitFor();
        }
        // The stub has been stopped by now. Status 3 is the code the tool returns when the service
        // cannot be reached.
        assertEquals(3, tvpTool("M_31"));
    }
}
