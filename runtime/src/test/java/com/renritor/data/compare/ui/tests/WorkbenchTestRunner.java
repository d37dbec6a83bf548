/*
 * Runs the listed tests by reflection rather than through a JUnit engine, creating one instance
 * per test method and turning each outcome into a text line. Results are collected in a list and
 * written once, after every class, and the workbench close is queued last.
 */
package com.renritor.data.compare.ui.tests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Runs the @Test methods of the classes named by -Dstandin.tests inside the started workbench (the stand-in host
 * starts it when -Dstandin.run names it), writes one PASS or FAIL line each to -Dstandin.results, then closes the
 * workbench. WorkbenchTest reads the results.
 */
public class WorkbenchTestRunner implements Runnable {
    @Override
    public void run() {
        List<String> lines = new ArrayList<>();
        // Each entry must be a fully qualified class name visible to this class loader.
        for (String className : System.getProperty("standin.tests").split(",")) {
            try {
                Class<?> type = Class.forName(className);
                // getMethods returns only public methods, inherited ones included; sorting by name
                // gives a stable run order, since reflection order is unspecified.
                Method[] methods = type.getMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method method : methods) {
                    if (method.isAnnotationPresent(Test.class)) {
                        lines.add(runTest(type, method));
                    }
                }
            } catch (ClassNotFoundException e) {
                // A class that cannot be found yields one FAIL line with its class name where a
                // test name would be.
                lines.add("FAIL " + className + " " + e);
            }
        }
        try {
            // A write failure is only printed; WorkbenchTest then finds its file still empty and
            // fails with "ran no test".
            Files.write(Path.of(System.getProperty("standin.results")), lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // asyncExec queues the close on the UI thread instead of closing from this thread.
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    private static String runTest(Class<?> type, Method method) {
        String name = type.getSimpleName() + "." + method.getName();
        try {
            // A fresh instance per method, so fields never carry state from one test to the next.
            method.invoke(type.getConstructor().newInstance());
            return "PASS " + name;
        } catch (Throwable e) {
            // Unwraps the reflection wrapper so the trace shows the test's own exception, such as
            // an assertion error.
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getTargetException() : e;
            StringWriter trace = new StringWriter();
            cause.printStackTrace(new PrintWriter(trace));
            // Escaped newlines keep the whole trace on one line of the results file.
            return "FAIL " + name + " " + trace.toString().replace("\n", "\\n");
        } finally {
            // Runs after passes and failures alike, so a dialog left open by one test does not
            // block the next.
            WorkbenchJobs.closeDialogs();
        }
    }
}
