/*
 * Maven goal that writes a metadata file into the matching output directory for each source file
 * matched under the main and test source roots, keeping the file's relative path but swapping its
 * extension for the chosen format. execute fills in a default include pattern, then scans the main
 * roots into the build output directory and the test roots into the test output directory. Each
 * matched file goes to attachMetadata, which merges the configured entries with an optional
 * canonical source path and writes them as JSON, XML properties or plain properties. The metadata
 * map is one field reused across all files.
 */
package com.pelbedor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.DirectoryScanner;

/**
 * Goal which writes a metadata file next to the compiled output of each matching source file.
 */
@Mojo(
        name = "attach-metadata",
        defaultPhase = LifecyclePhase.PROCESS_SOURCES
)
public class MetadataPlugin extends AbstractMojo {
    @Parameter(property = "project", readonly = true)
    private MavenProject project;

    @Parameter(property = "includes")
    private String[] includes;

    @Parameter(property = "excludes")
    private String[] excludes;

    @Parameter(property = "format", defaultValue = "properties")
    private String format;

    @Parameter(property = "metadata")
    private Map<String, String> metadata;

    @Parameter(property = "addSourcePath", defaultValue = "true")
    private boolean addSourcePath;

    @Override
    public void execute() throws MojoExecutionException {
        getLog().info("Using format: " + format);
        // Without configured includes, every .java file under a root is matched.
        includes = (includes == null || includes.length == 0) ? new String[] {"**/*.java"} : includes;
        // Main sources are handled first, then test sources, each written to its own output
        // directory.
        scan(project.getCompileSourceRoots(), project.getModel().getBuild().getOutputDirectory());
        scan(project.getTestCompileSourceRoots(), project.getModel().getBuild().getTestOutputDirectory());
    }

    private void scan(List<String> roots, String outputDirectory) throws MojoExecutionException {
        for (String root : roots) {
            scan(new File(root), outputDirectory);
        }
    }

    private void scan(File root, String outputDirectory) throws MojoExecutionException {
        // A configured root that does not exist on disk is skipped silently instead of failing the
        // build.
        if (!root.exists()) {
            return;
        }
        DirectoryScanner directoryScanner = new DirectoryScanner();
        directoryScanner.setIncludes(includes);
        directoryScanner.setExcludes(excludes);
        directoryScanner.setBasedir(root);
        directoryScanner.scan();
        // Included file names are relative to root, e.g. "com/acme/Foo.java", so the same relative
        // path is rebuilt under the output directory.
        for (String fileName: directoryScanner.getIncludedFiles()) {
            try {
                attachMetadata(root, fileName, outputDirectory);
            } catch (Exception e) {
                // The first failing file aborts the goal, and files written before it stay on
                // disk.
                throw new MojoExecutionException("io error during attaching metadata", e);
            }

        }

    }

    private void attachMetadata(File root, String fileName, String outputDirectory) throws IOException {
        String origExtension = FilenameUtils.getExtension(fileName);
        // The escaped extension is used as a regex, so "com/acme/Foo.java" with format "json"
        // becomes "com/acme/Foo.json".
        String metadataFilename = fileName.replaceAll("\\." + origExtension, "." + format);
        File outputFile = new File(outputDirectory, metadataFilename);
        // The mirrored package directories may not exist yet in the output directory, so they are
        // created first.
        outputFile.getParentFile().mkdirs();
        // The map is created once and then kept in the field, so each file's "source.path" entry
        // overwrites the previous file's and any configured value under that key.
        metadata = metadata != null ? metadata : new HashMap<String, String>();
        if (addSourcePath) {
            metadata.put(
                    "source.path",
                    new File(root, fileName).getCanonicalPath()
            );
        }
        // This copy is read only by the xml and properties branches, while json serializes the map
        // itself.
        Properties props = new Properties();
        for (Map.Entry<String, String> entry: metadata.entrySet()) {
            props.put(entry.getKey(), entry.getValue());
        }
        // Any format other than "json" or "xml" is written in properties syntax, but the file
        // still takes that format as its extension, e.g. "yaml" gives Foo.yaml in properties
        // syntax.
        switch (format) {
            case "json":
                new ObjectMapper().writeValue(outputFile, metadata);
                break;
            case "xml":
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    props.storeToXML(outputStream, null);
                }
                break;
            case "properties":
            default:
                try (FileWriter writer = new FileWriter(outputFile)) {
                    props.store(writer, null);
                }
        }
    }
}
