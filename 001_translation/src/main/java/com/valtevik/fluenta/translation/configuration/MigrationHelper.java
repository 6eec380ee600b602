package com.valtevik.fluenta.translation.configuration;

import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.preferences.PreferencesManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.dialogs.ProgressLoggerOperationDialog;
import com.valtevik.fluenta.translation.view.dialogs.tmx.MemoryCellRender;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;
import com.valtevik.fluenta.translation.view.internal.components.common.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;

/**
 * Migrates projects and memories from a previous Fluenta version to the current one.
 */
class MigrationHelper {
	
	/**
	 * Logger for logging.
	 */
	private static final Logger LOGGER = LoggerUtil.createLogger(MigrationHelper.class);
	
	/**
	 * Translator for translation.
	 */
	private static final Translator TRANSLATOR = Translator.getTranslator();
	
	/**
	 * Private constructor to prevent instantiation of utility class.
	 */
	private MigrationHelper() {
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}
	
	/**
	 * Migrates a project to the current Fluenta version if it does not already exist in the current folder.
	 *
	 * @param project The project to be migrated
	 * @return {@code true} if project successfully migrated, {@code false} otherwise.
	 */
	private static boolean migrateProjectToCurrentFluentaVersion(Project project) {
		boolean wasMigrationSuccessful = false;
		try {
			// Projects are matched by id; one already present is not recreated but still counts as
			// success.
			if (APIAccess.getProjects().stream().noneMatch(existingProject -> existingProject.getId() == project.getId())) {
				APIAccess.createProject(project);
			}
			wasMigrationSuccessful = true;
		} catch (Exception ex) {
			LOGGER.error("Error migrating project: " + project.getTitle(), ex);
		}
		return wasMigrationSuccessful;
	}

	
	/**
	 * Migrates a memory to the current Fluenta version if it does not already exist in the current folder.
	 *
	 * @param memoriesFolder Current memories folder path.
	 * @param memory The memory to be migrated
	 * @return {@code true} if memory successfully migrated, {@code false} otherwise.
	 */
	private static boolean migrateMemoryToCurrentFluentaVersion(String memoriesFolder, Memory memory) {
		boolean wasMigrationSuccessful = false;
		// The export file is named after the memory id inside the old memories folder, and is
		// deleted whether the copy succeeds or fails.
		File tmxFile = new File(memoriesFolder, memory.getId() + ".tmx");
		try {
			// A memory whose id already exists in the current set is skipped yet still counted as
			// migrated, so rerunning a migration does not duplicate memories.
			if (APIAccess.getMemories().stream().noneMatch(existingMemory -> existingMemory.getId() == memory.getId())) {
				// Order matters: the contents were exported before the preferences switched folders,
				// then the new memory is created and the file imported into the instance looked up
				// by id.
				APIAccess.createMemory(memory);
				APIAccess.importTMX(APIAccess.getMemoryById(memory.getId()), tmxFile.getAbsolutePath());
			}
			tmxFile.delete();
			wasMigrationSuccessful = true;
		} catch (Exception ex) {
			tmxFile.delete();
			LoggerUtil.debugIfEnabled(LOGGER, ex);
		}
		return wasMigrationSuccessful;
	}
	
	/**
	 * Migrates the previous existing memories and projects to the current Fluenta version.
	 * 
	 * @param projectsFolder The incompatible projects folder.
	 * @param projectsFolderToMigrate The projects folder to migrate to.
	 * @param memoriesFolder The incompatible memories folder.
	 * @param memoriesFolderToMigrate The memories folder to migrate to.
	 */
	static void doMigrationToCurrentFluentaVersion(String projectsFolder, String projectsFolderToMigrate,
			String memoriesFolder, String memoriesFolderToMigrate) throws Exception {
		ProgressLoggerOperationDialog progressDialog = new ProgressLoggerOperationDialog(
				TRANSLATOR.getTranslation("Fluenta_Title"));
		// The progress dialog only appears if the migration is still running after two seconds, so
		// short migrations show no dialog. The timer fires once.
		Timer timer = new Timer(2000, e -> SwingUtilities.invokeLater (() -> progressDialog.setVisible(true)));
		timer.setRepeats(false);
		timer.start();
		SwingUtilities.invokeLater(() -> progressDialog.setStage(TRANSLATOR.getTranslation("Start_Migration")));
		// A side is migrated only when its current folder differs from its default; equal paths
		// mean nothing to move.
		boolean migrateProjects = !Objects.equals(projectsFolder, projectsFolderToMigrate);
		boolean migrateMemories = !Objects.equals(memoriesFolder, memoriesFolderToMigrate);
		try {
			// Projects and memories are read before the preferences switch the folders, so these
			// lists describe the old folders.
			List<Project> projects = APIAccess.getProjects();
			List<Memory> memories = APIAccess.getMemories();
			// The memories are exported to TMX files while the preferences still name their folder.
			if (migrateMemories) {
				for (Memory memory : memories) {
					try {
						APIAccess.exportTMX(memory, new File(memoriesFolder, memory.getId() + ".tmx").getAbsolutePath());
					} catch (Exception ex) {
						LoggerUtil.debugIfEnabled(LOGGER, ex);
					}
				}
			}
			// From here on, API calls act on the new folders, which is why creating items places
			// them in the current version.
			PreferencesManager.getInstance().savePreferences(migrateProjects ? projectsFolderToMigrate : projectsFolder, 
					migrateMemories ?  memoriesFolderToMigrate : memoriesFolder, 
							Arrays.asList(PreferencesManager.getInstance().getDefaultTargetLanguages()));
			List<Item> errors = new ArrayList<>();
			// Memories are migrated before projects.
			if (migrateMemories) {
				// Migrates each memory of the current Fluenta version.
				SwingUtilities.invokeLater(() -> progressDialog.setStage(TRANSLATOR.getTranslation("Migrate_Memories")));
				for (Memory memory : memories) {
					boolean wasMigrationSuccessful = migrateMemoryToCurrentFluentaVersion(
							memoriesFolder, memory);
					// Failures for single items are collected and reported together rather than
					// stopping the migration.
					if (!wasMigrationSuccessful) {
						errors.add(new Item(TRANSLATOR.getTranslation("Memory_Name") + ": " + memory.getName(),
								MemoryCellRender.computeMemoryTooltipText(memory)));
						progressDialog.logError(memory.getName());
					}
				}
			}
			if (migrateProjects) {
				// Migrates each project of the current Fluenta version.
				SwingUtilities.invokeLater(() -> progressDialog.setStage(TRANSLATOR.getTranslation("Migrate_Projects")));
				for (Project project : projects) {
					boolean wasMigrationSuccessful = migrateProjectToCurrentFluentaVersion(project);
					if (!wasMigrationSuccessful) {
						errors.add(new Item(TRANSLATOR.getTranslation("Project_Name") + ": " + project.getTitle(),
								TRANSLATOR.getTranslation("Project_Ditamap") + " " + project.getMap()));
						progressDialog.logError(project.getTitle());
					}
				}
			}
			progressDialog.markCompleted();

			// With no errors an information dialog is shown; otherwise a warning lists each failed
			// memory or project.
			if (errors.isEmpty()) {
				MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Fluenta_Title"),
					DialogType.INFO)
				.setCancelButtonVisible(false)
				.setMessage(TRANSLATOR.getTranslation("Migrate_Versions_With_Success"))
				.buildAndShow();
			} else {
				MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Fluenta_Title"),
						DialogType.WARNING)
					.setOkButtonVisible(false)
					.setMessage(TRANSLATOR.getTranslation("Migrate_Versions_With_Success_And_Errors"))
					.setTargetItems(errors)
					.buildAndShow();
			}			
		} catch (Exception ex) {
			// Any failure outside the item loops, including reading lists or saving preferences,
			// cancels the dialog, shows an error and is rethrown so the caller reports
			// STATUS_INCOMPATIBLE. Preferences already saved are not reverted.
			progressDialog.doCancel();
			MessagePresenterProvider.getBuilder(TRANSLATOR.getTranslation("Fluenta_Title"), DialogType.ERROR)
			.setCancelButtonVisible(false)
			.setMessage(TRANSLATOR.getTranslation("Migrate_Versions_Failed"))
			.buildAndShow();
			throw ex;
		}
	}
}
