package com.pelbedor;

import org.gradle.api.Plugin;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.specs.Specs;

/**
 * Registers the attachMetadata extension and task, and makes compileJava depend on that task.
 */
public class MetadataPlugin implements Plugin<ProjectInternal> {

    @Override
    public void apply(ProjectInternal project) {
        final MetadataPluginExtension extension =
            project
                .getExtensions()
                .create("attachMetadata", MetadataPluginExtension.class);
        Task attachMetadata = project.task("attachMetadata");
        // The action holds the extension itself, so settings made after apply still count when the
        // task runs.
        attachMetadata.doLast(new MetadataTaskAction(extension));

        // getByName throws when no compileJava task exists, so the java plugin must be applied
        // before this one.
        final Task compileJava = project.getTasks().getByName("compileJava");
        // This makes the metadata files get written on every compile, before javac runs.
        compileJava.dependsOn(attachMetadata);
        // the classes dirs are declared as outputs so that compileJava does not delete them as stale
        project.getConvention().getPlugin(JavaPluginConvention.class).getSourceSets()
            .all(sourceSet -> attachMetadata.getOutputs().dirs(sourceSet.getOutput().getClassesDirs()));
        // The task never counts as up to date. Otherwise the declared classes dirs would let
        // Gradle skip it.
        attachMetadata.getOutputs().upToDateWhen(Specs.satisfyNone());
    }
}
