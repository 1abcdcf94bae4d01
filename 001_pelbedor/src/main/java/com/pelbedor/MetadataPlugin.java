package com.pelbedor;

import org.gradle.api.Plugin;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;

/**
 * Registers the attachMetadata extension and task, and makes compileJava depend on that task.
 */
public class MetadataPlugin implements Plugin<ProjectInternal> {

    @Override
    public void apply(ProjectInternal project) {
        final MetadataPluginExtension extension =
            (MetadataPluginExtension) project
                .getExtensions()
                .create("attachMetadata", MetadataPluginExtension.class);
        Task attachMetadata = project.task("attachMetadata");
        attachMetadata.doLast(new MetadataTaskAction(extension));

        final Task compileJava = project.getTasks().getByName("compileJava");
        compileJava.dependsOn(attachMetadata);
    }
}
