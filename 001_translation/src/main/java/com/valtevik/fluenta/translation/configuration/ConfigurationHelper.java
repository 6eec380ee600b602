package com.valtevik.fluenta.translation.configuration;

import com.valtevik.fluenta.translation.preferences.PreferencesManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.FileUtil;
import com.valtevik.fluenta.translation.util.FluentaOperationScheduler;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.util.StringUtils;
import com.valtevik.fluenta.translation.util.TextFormatUtil;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Handles the installation of Fluenta configurations and ensures
 * the consistency of project and memory folder versions, with
 * support for migrating Fluenta configurations and key folders.
 */
public class ConfigurationHelper {

	/**
	 * Exception indicating that version of the current folders 
	 * differs from the one of the default folders.
	 */
	private static class NotSameVersionException extends Exception {

		/**
		 * Constructor.
		 * 
		 * @param message Exception message.
		 */
		public NotSameVersionException(String message) {
			super(message);
		}
	}

	/**
	 * Keeps track of whether the folder versions have been verified.
	 */
	private static final AtomicBoolean WAS_VERSIONS_VERIFIED = new AtomicBoolean(false);

	/**
	 * Logger for logging.
	 */
	private static final Logger LOGGER = LoggerUtil.createLogger(ConfigurationHelper.class);

	/**
	 * Translator for translation.
	 */
	private static final Translator TRANSLATOR = Translator.getTranslator();

	/**
	 * Private constructor to prevent instantiation of utility class.
	 */
	private ConfigurationHelper() {
		throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
	}

	/**
	 * Installs configuration files from the plugin directory 
	 * to the specified Fluenta directory.
	 *
	 * @param fluentaFolder    the root directory of the Fluenta installation
	 * @param pluginConfigDir  the source directory containing plugin configuration files
	 */
	public static void installConfigurations(@Nonnull File fluentaFolder, @Nonnull File pluginConfigDir) {
		try {
			PreferencesManager preferencesManager = PreferencesManager.getInstance();
			// Saves the current projects, memories and target languages back before copying, so
			// the preferences exist on disk.
			preferencesManager.savePreferences(preferencesManager.getProjectsFolder(),
					preferencesManager.getMemoriesFolder(), Arrays.asList(preferencesManager.getDefaultTargetLanguages()));

			// Copy the configurations for catalog
			File catalogFolder = new File(fluentaFolder, "catalog");
			// A folder is installed from the plugin only when it is absent or empty; one with content
			// is left as is.
			if (FileUtil.isDirectoryAbsentOrEmpty(catalogFolder)) {
				FileUtil.copyFolder(new File(pluginConfigDir, "configuration/catalog"), catalogFolder);
			}

			// Copy the plugin specific xmlfilter configurations.
			File filtersFolder = new File(fluentaFolder, "xmlfilter");
			if (FileUtil.isDirectoryAbsentOrEmpty(filtersFolder)) {
				FileUtil.copyFolder(new File(pluginConfigDir, "configuration/xmlfilter"), filtersFolder);
			}

			// Copy the configurations for segmentation.
			File srxFolder = new File(fluentaFolder, "srx");
			if (FileUtil.isDirectoryAbsentOrEmpty(srxFolder)) {
				FileUtil.copyFolder(new File(pluginConfigDir, "configuration/srx"), srxFolder);
			}
		} catch (IOException ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Verifies whether the Fluenta memories or projects folders are compatible 
	 * with the current plugin version.
	 * <p>
	 * If incompatibilities are found, prompts the user for migration and invokes the 
	 * {@code checkerHandler}'s {@code execute} method with a status of:
	 * </p>
	 * <ul>
	 *   <li>{@link IPostFluentaCheckerHandler#STATUS_COMPATIBLE}</li>
	 *   <li>{@link IPostFluentaCheckerHandler#STATUS_COMPATIBLE_AFTER_MIGRATION}</li>
	 *   <li>{@link IPostFluentaCheckerHandler#STATUS_INCOMPATIBLE}</li>
	 * </ul>
	 * to indicate the current compatibility status.
	 *
	 * @param checkerHandler An instance of {@link IPostFluentaCheckerHandler} to handle 
	 *                       the status of compatibility check and subsequent actions.
	 */
	public static void checkProjectsAndMemoriesFolders(IPostFluentaCheckerHandler checkerHandler) {
		// Set before any check runs, so wasVersionsVerified reports true even if the check later
		// fails or the user declines migration.
		WAS_VERSIONS_VERIFIED.set(true);
		PreferencesManager preferencesManager = PreferencesManager.getInstance();
		String defaultProjectsFolder = preferencesManager.getDefaultProjectsFolder();
		String defaultMemoriesFolder = preferencesManager.getDefaultMemoriesFolder();
		// An empty or null preference falls back to the default folder, which then always matches
		// itself and raises no mismatch.
		String projectsFolder = StringUtils.isNonNullOrEmpty(preferencesManager.getProjectsFolder())
				? preferencesManager.getProjectsFolder()
				: defaultProjectsFolder;
		String memoriesFolder = StringUtils.isNonNullOrEmpty(preferencesManager.getMemoriesFolder())
				? preferencesManager.getMemoriesFolder()
				: defaultMemoriesFolder;
		StringBuilder errorMessage = new StringBuilder();
		try {
			checkVersionMismatch(projectsFolder, defaultProjectsFolder, true);
		} catch (NotSameVersionException ex) {
			errorMessage.append(ex.getMessage());
		}
		try {
			checkVersionMismatch(memoriesFolder, defaultMemoriesFolder, false);
		} catch (NotSameVersionException ex) {
			// Two blank lines separate the projects and memories messages only when both folders
			// are outdated.
			if (!errorMessage.isEmpty()) {
				errorMessage.append('\n').append('\n');
			}
			errorMessage.append(ex.getMessage());
		}
		if (!errorMessage.isEmpty()) {
			// Only a result of 1 from the dialog counts as choosing to migrate; any other result
			// reports STATUS_INCOMPATIBLE.
			boolean userChoseToMigrate = MessagePresenterProvider
					.getBuilder(TRANSLATOR.getTranslation("Fluenta_Title"), DialogType.WARNING)
					.setMessage(errorMessage.toString())
					.setQuestionMessage(TextFormatUtil.formatText("Make_Folder_Update",
							formatVersion(Optional.ofNullable(extractVersionFromFolderPath(defaultProjectsFolder)).orElse(""))))
					.setOkButtonName(TRANSLATOR.getTranslation("Migrate")).buildAndShow()
					.getResult() == 1;
			if (userChoseToMigrate) {
				migrateToCurrentFluenta(defaultProjectsFolder, defaultMemoriesFolder, 
						projectsFolder, memoriesFolder, checkerHandler);
			} else {
				checkerHandler.execute(IPostFluentaCheckerHandler.STATUS_INCOMPATIBLE);
			}
		} else {
			checkerHandler.execute(IPostFluentaCheckerHandler.STATUS_COMPATIBLE);
		}
	}

	/**
	 * Initiates the migration process for incompatible Fluenta versions
	 * of projects and memories. Displays progress during migration and invokes 
	 * the {@code checkerHandler} callback upon completion.
	 * <p>
	 * The {@code checkerHandler}'s {@code execute} method is called with a status of:
	 * </p>
	 * <ul>
	 *   <li>{@link IPostFluentaCheckerHandler#STATUS_COMPATIBLE_AFTER_MIGRATION}</li>
	 *   <li>{@link IPostFluentaCheckerHandler#STATUS_INCOMPATIBLE}</li>
	 * </ul>
	 * to indicate the outcome of the migration process.
	 *
	 * @param projectsFolderToMigrate The default projects folder to migrate.
	 * @param memoriesFolderToMigrate The default memories folder to migrate.
	 * @param projectsFolder The incompatible projects folder to migrate.
	 * @param memoriesFolder The incompatible memories folder to migrate.
	 * @param checkerHandler An instance of {@link IPostFluentaCheckerHandler} to handle 
	 *                       the completion status of the migration process.
	 */
	private static void migrateToCurrentFluenta(String projectsFolderToMigrate, String memoriesFolderToMigrate,
			String projectsFolder, String memoriesFolder, IPostFluentaCheckerHandler checkerHandler) {
		try {
			// The migration runs on the scheduler, so the handler is called later from that task;
			// the outer catch only covers failure to schedule it.
			FluentaOperationScheduler.getInstance().execute(() -> {
				try {
					MigrationHelper.doMigrationToCurrentFluentaVersion(projectsFolder, projectsFolderToMigrate, 
							memoriesFolder, memoriesFolderToMigrate);
					checkerHandler.execute(IPostFluentaCheckerHandler.STATUS_COMPATIBLE_AFTER_MIGRATION);
				} catch (Exception e1) {
					checkerHandler.execute(IPostFluentaCheckerHandler.STATUS_INCOMPATIBLE);
					LoggerUtil.debugIfEnabled(LOGGER, e1);
				}
			});
		} catch (Exception e) {
			checkerHandler.execute(IPostFluentaCheckerHandler.STATUS_INCOMPATIBLE);
			LoggerUtil.debugIfEnabled(LOGGER, e);
		}
	}

	/**
	 * Compares two folder paths to determine if their version info 
	 * match when the base parts (e.g., starting with "..../Fluenta") are identical.
	 * Throws an exception if versions do not match.
	 *
	 * @param currentFolder The path to the current folder.
	 * @param defaultFolder The path to the default folder for comparison.
	 * @param isProjectFolder {@code true} if {@code currentFolder} is the projects folder 
	 * 						, {@code false} if memories folder.
	 * @throws NotSameVersionException If the base paths match, both versions are non-null,
	 *                                 and they are different.
	 */
	private static void checkVersionMismatch(String currentFolder, String defaultFolder, boolean isProjectFolder) 
			throws NotSameVersionException {
		String currentBase = extractBasePath(currentFolder);
		String defaultBase = extractBasePath(defaultFolder);
		// A folder outside any "Fluenta" path, or with a different base from the default, is never
		// reported as outdated.
		if (currentBase != null && defaultBase != null && currentBase.equals(defaultBase)) {
			String defaultVersion = extractVersionFromFolderPath(defaultFolder);
			String currentVersion = extractVersionFromFolderPath(currentFolder);
			// A missing version on either side counts as compatible, not as a mismatch.
			if (currentVersion != null && defaultVersion != null && !currentVersion.equals(defaultVersion)) {
				throw new NotSameVersionException(TextFormatUtil.formatText(isProjectFolder 
						? "Projects_Folder_Outdated"
						: "Memories_Folder_Outdated", currentFolder, defaultFolder));
			}
		}
	}

	/**
	 * Extracts the portion of the path ending with "Fluenta" (case-sensitive).
	 *
	 * @param folderPath The full path to extract from.
	 * @return The portion of the path up to and including "Fluenta", or null if not found.
	 */
	private static String extractBasePath(String folderPath) {
		// The reluctant match stops at the first "Fluenta" in the path, so
		// "/a/Fluenta-2.1/projects" yields "/a/Fluenta"; the version suffix is excluded, which
		// lets folders of different versions share a base.
		String regex = "(.*?Fluenta)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(folderPath);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Extracts the Fluenta version from a folder path.
	 *
	 * @param folderPath The full path to the folder to check.
	 * @return The Fluenta version (e.g., "1.6"), or null if not found.
	 */
	protected static String extractVersionFromFolderPath(String folderPath) {
		// The hyphenated form is tried first; for "Fluenta-1.6" it yields "1.6", and a path like
		// "Fluenta16" yields "16". Only one or two numeric components are captured, so
		// "Fluenta-1.6.2" yields "1.6".
		List<String> patterns = Arrays.asList("Fluenta-(\\d+(\\.\\d+)?)",
				"Fluenta(\\d+(\\.\\d+)?)");
		for (String regex : patterns) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(folderPath);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	/**
	 * Ensures the version string is formatted as X.Y.Z, 
	 * adding missing trailing components as ".0".
	 *
	 * @param input The version string (e.g., "1.6").
	 * @return The formatted version string (e.g., "1.6.0").
	 */
	static String formatVersion(String input) {
		String[] parts = input.split("\\.");
		StringBuilder result = new StringBuilder();
		// Respect the X.Y.Z format.
		for (int i = 0; i < 3; i++) {
			// Append the current token if it exists; otherwise add "0".
			if (i < parts.length) {
				result.append(parts[i]);
			} else {
				result.append("0");
			}
			// Add a dot after the first two tokens.
			if (i < 2) {
				result.append(".");
			}
		}
		return result.toString();
	}

	/**
	 * Returns true if versions was verified.
	 */
	public static boolean wasVersionsVerified() {
		return WAS_VERSIONS_VERIFIED.get();
	}
}
