/*
 * Writes a metadata file next to the compiled classes for each Java source. For every source set,
 * each source file is matched to the source directories containing it, and its path relative to
 * that directory has its extension swapped for the configured format. The file is then written
 * under each classes directory. The extension's settings are read once per run into a
 * Configuration with defaults filled in, and the same metadata map is reused for every file. Any
 * failure, including I/O, ends the task with a GradleException.
 */
package com.pelbedor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;

/**
 * The action to run when the metadata plugin task is executed.
 *
 */
public class MetadataTaskAction implements Action<Task> {

    /**
     * Snapshot of the extension's settings with defaults: format "properties", an empty metadata
     * map, and addSourcePath true when unset.
     */
    private static class Configuration {
        public final String format;
        public final Map<String, String> metadata;
        public final boolean addSourcePath;

        public Configuration(MetadataPluginExtension ext) {
            format = ext.getFormat() != null ? ext.getFormat() : "properties";
            metadata = ext.getMetadata() != null ? ext.getMetadata() : new HashMap<String, String>();
            addSourcePath = ext.getAddSourcePath() != null ? ext.getAddSourcePath() : true;
        }
    }

    private final MetadataPluginExtension extension;
    public MetadataTaskAction(MetadataPluginExtension extension) {
        this.extension = extension;
    }

    @Override
    public void execute(Task task) {
        Project project = task.getProject();
        final Configuration conf = new Configuration(extension);

        task.getLogger().info("Using format: {}", conf.format);

        JavaPluginConvention javaPlugin = project.getConvention().getPlugin(JavaPluginConvention.class);
        for (SourceSet sourceSet : javaPlugin.getSourceSets()) {
            Set<File> sources = sourceSet.getAllJava().getFiles();
            Set<File> sourceDirs = sourceSet.getAllJava().getSourceDirectories().getFiles();
            Set<File> buildRoots = sourceSet.getOutput().getClassesDirs().getFiles();

            for (File source : sources) {
                try {
                    String sourcePath = source.getCanonicalPath();
                    for (File sourceDir : sourceDirs) {
                        String sourceDirPath = sourceDir.getCanonicalPath();
                        // Canonical paths let this text containment test compare resolved
                        // locations; a source outside this directory is skipped for it.
                        if (!sourcePath.contains(sourceDirPath)) continue;

                        // For /p/src/main/java/a/B.java under /p/src/main/java this gives
                        // /a/B.java, and the next line turns it into /a/B.properties, which
                        // resolves inside buildRoot below despite the leading slash.
                        String relativePath = sourcePath.replace(sourceDirPath, "");
                        final String metadataPath = relativePath.substring(0, relativePath.lastIndexOf('.')).concat("." + conf.format);

                        for (File buildRoot : buildRoots) {
                            // Written into the shared map, so each output carries the current
                            // file's path, replacing the previous file's value.
                            if (conf.addSourcePath) {
                                conf.metadata.put("source.path", sourcePath);
                            }

                            // The Properties copy feeds the text and XML writers; the JSON branch
                            // serializes the map directly.
                            Properties props = new Properties();
                            for (Map.Entry<String, String> entry : conf.metadata.entrySet()) {
                                props.put(entry.getKey(), entry.getValue());
                            }

                            File outputFile = new File(buildRoot, metadataPath);
                            // Creates missing package directories so the writer can open the file.
                            outputFile.getParentFile().mkdirs();
                            // Any format other than json or xml falls through to the Properties
                            // text form, though the file name still uses the given format.
                            switch (conf.format) {
                                case "json":
                                    new ObjectMapper().writeValue(outputFile, conf.metadata);
                                    break;
                                case "properties":
                                default: {
                                    try (FileWriter fw = new FileWriter(outputFile)) {
                                        props.store(fw, null);
                                    }
                                    break;
                                }
                                case "xml": {
                                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                                        props.storeToXML(fos, null);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new GradleException("io error during attaching metadata", e);
                }
            }
        }
    }
}
