/*
 * Exercises the metadata Gradle plugin on a ProjectBuilder project rooted in a temporary folder.
 * project() lays out one main and one test source file, then applies java before the plugin. run()
 * invokes the attachMetadata task's actions and reads the file written under build/classes/java.
 * load() parses that file as XML or as plain properties. The tests check the task wiring, the
 * output when nothing is configured, and JSON and XML output chosen through the extension.
 */
package com.pelbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataPluginTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Each file holds only a package line. The project directory is the temp root, so both the
     * sources and the build output resolve under it.
     */
    private Project project() throws IOException {
        for (String source : new String[] {"src/main/java/demo/App.java", "src/test/java/demo/AppTest.java"}) {
            File file = new File(dir.getRoot(), source);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "package demo;".getBytes());
        }
        Project project = ProjectBuilder.builder().withProjectDir(dir.getRoot()).build();
        // The plugin is applied after java; applyingWithoutJavaFails expects applying the plugin
        // alone to throw.
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("com.pelbedor.metadata");
        return project;
    }

    private String run(Project project, String metadataFile) throws IOException {
        Task task = project.getTasks().getByName("attachMetadata");
        // Runs the actions in-process rather than through Gradle, so no other task runs and the
        // same task can be rerun after the extension changes.
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
        return new String(Files.readAllBytes(new File(dir.getRoot(), "build/classes/java/" + metadataFile).toPath()));
    }

    private Properties load(String text) throws IOException {
        Properties props = new Properties();
        // XML output starts with its declaration and anything else is read as properties text, so
        // JSON output is compared as a raw string instead.
        if (text.startsWith("<?xml")) {
            props.loadFromXML(new ByteArrayInputStream(text.getBytes()));
        } else {
            props.load(new StringReader(text));
        }
        return props;
    }

    private String sourcePath(String source) throws IOException {
        return new File(dir.getRoot(), "src/" + source).getCanonicalPath();
    }

    @Test
    public void buildWritesPropertiesWithSourcePathForEverySourceSet() throws IOException {
        Project project = project();
        Task task = project.getTasks().getByName("attachMetadata");
        assertTrue(project.getTasks().getByName("compileJava").getDependsOn().contains(task));
        assertTrue(task.getOutputs().getFiles().contains(new File(dir.getRoot(), "build/classes/java/main")));
        Properties main = load(run(project, "main/demo/App.properties"));
        // With nothing configured, main output holds exactly one entry, source.path, whose value
        // is the canonical path of App.java.
        assertEquals(Collections.singletonMap("source.path", sourcePath("main/java/demo/App.java")), main);
        Properties test = load(run(project, "test/demo/AppTest.properties"));
        assertEquals(sourcePath("test/java/demo/AppTest.java"), test.get("source.path"));
    }

    @Test
    public void blockChoosesFormatEntriesAndSourcePath() throws IOException {
        Project project = project();
        MetadataPluginExtension extension = project.getExtensions().getByType(MetadataPluginExtension.class);
        extension.setMetadata(new HashMap<>(Collections.singletonMap("owner", "ops")));
        extension.setFormat("json");
        extension.setAddSourcePath(false);
        // With source.path turned off, the JSON holds only the single configured entry and has no
        // spaces.
        assertEquals("{\"owner\":\"ops\"}", run(project, "main/demo/App.json"));
        extension.setFormat("xml");
        extension.setAddSourcePath(true);
        // One task run writes both source sets, and the test set's XML carries the configured
        // entry as well as source.path.
        Properties xml = load(run(project, "test/demo/AppTest.xml"));
        assertEquals("ops", xml.get("owner"));
        assertEquals(sourcePath("test/java/demo/AppTest.java"), xml.get("source.path"));
    }

    /**
     * Any exception type satisfies this test.
     */
    @Test(expected = Exception.class)
    public void applyingWithoutJavaFails() {
        ProjectBuilder.builder().build().getPluginManager().apply("com.pelbedor.metadata");
    }
}
