/*
 * Checks the "ui" bundle: getString with an argument fills it into the text, and every literal key
 * read by getString anywhere under src/main/java exists in the bundle.
 */
package org.dravevo.zms.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class UiBundleTest {

    @Test
    void formatsArgumentsAndHoldsEveryKeyTheCodeReads() throws Exception {
        InterpolatingResourceBundle bundle = (InterpolatingResourceBundle) ResourceBundle.getBundle("ui");
        assertEquals("Java 21.0.1", bundle.getString("java_version_info", "21.0.1"));

        // Matches only a word-character literal right after getString(, followed by a comma or a
        // closing parenthesis; keys held in variables or built at run time are not checked.
        Pattern read = Pattern.compile("getString\\(\"(\\w+)\"[,)]");
        List<Path> sources;
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(file -> file.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            Matcher matcher = read.matcher(Files.readString(source));
            while (matcher.find()) {
                assertTrue(bundle.containsKey(matcher.group(1)), source + " reads " + matcher.group(1));
            }
        }
    }
}
