/*
 * Launches a separate workbench process, waits for it to exit, then turns each line of the results
 * file it wrote into one dynamic test, so a failure inside the workbench surfaces as an ordinary
 * failure of this build.
 */
package com.renritor.data.compare.ui.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Starts the workbench through the start script with two H2 connections, lets it run the workbench test classes
 * and reports each of their tests.
 */
class WorkbenchTest {
    /**
     * Class names joined by commas, matching the split in WorkbenchTestRunner.run; their order
     * sets the order of the result lines.
     */
    private static final String TESTS = "com.renritor.data.compare.ui.tests.WizardJobs,com.renritor.data.compare.ui.tests.EditorJobs";

    @TestFactory
    Stream<DynamicTest> workbenchJobs() throws Exception {
        // Empty file whose path reaches the child through -Dstandin.results; if the runner never
        // writes it, the check below fails.
        Path results = Files.createTempFile("workbench-tests", ".txt");
        ProcessBuilder builder = new ProcessBuilder("bash", "start.sh",
            "left=jdbc:h2:mem:left;DB_CLOSE_DELAY=-1", "right=jdbc:h2:mem:right;DB_CLOSE_DELAY=-1");
        // start.sh is looked up in the parent directory, and inheritIO puts the workbench's output
        // into this build's log.
        builder.directory(new File("..")).inheritIO();
        builder.environment().put("START_NO_BUILD", "1");
        builder.environment().put("START_WITH_TESTS", "1");
        builder.environment().put("JAVA_OPTS", "-Dstandin.run=" + WorkbenchTestRunner.class.getName()
            + " -Dstandin.tests=" + TESTS + " -Dstandin.results=" + results);
        Process process = builder.start();
        // After ten minutes without exit the factory fails before any results are read.
        Assertions.assertTrue(process.waitFor(10, TimeUnit.MINUTES), "the workbench did not stop");
        List<String> lines = Files.readAllLines(results);
        Assertions.assertFalse(lines.isEmpty(), "the workbench ran no test");
        // The display name is the second space-separated token, e.g. "FAIL EditorJobs.open
        // java.lang..." gives "EditorJobs.open".
        return lines.stream().map(line -> DynamicTest.dynamicTest(line.split(" ")[1], () -> {
            if (line.startsWith("FAIL")) {
                // Turns the escaped backslash-n pairs written by the runner back into newlines so
                // the trace reads line by line.
                Assertions.fail(line.replace("\\n", "\n"));
            }
        }));
    }
}
