/*
 * Static entry points that forward each project, memory, XLIFF and TMX request to a freshly
 * constructed LocalController and run it synchronously on the calling thread. Project creation,
 * project editing, XLIFF generation and XLIFF import are wrapped so OperationListenersManager sees
 * a start notification followed by either success or failure, and the original exception is
 * rethrown after a failure. Project creation also adds a memory whose id equals the project id
 * when the project lists memories and none with that id exists yet. Removal, memory and TMX calls
 * send no notifications.
 */
package com.valtevik.fluenta.translation.api;

import com.velnelin.converters.ILogger;
import com.velnelin.fluenta.controllers.LocalController;
import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.operations.OperationType;
import com.valtevik.fluenta.translation.operations.info.CreateProjectOperationInfo;
import com.valtevik.fluenta.translation.operations.info.EditProjectOperationInfo;
import com.valtevik.fluenta.translation.operations.info.OperationInfo;
import com.valtevik.fluenta.translation.operations.listeners.OperationListenersManager;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Gives access to all the Fluenta APIs.
 * 
 */
public class APIAccess {
  /**
    * Logger for logging.
    */
	private static final Logger LOGGER = LoggerUtil.createLogger(APIAccess.class);

	/**
	 * Private constructor.
	 */
	private APIAccess() {
		// Throwing here keeps even a reflective instantiation from yielding an object, so the
		// class is only used through its static methods.
		throw new UnsupportedOperationException("This class should not be instantied!");
	}

	/**
	 * Creates a new project. WARNING! Calls the back-end project creation synchronously!
	 * Call in a separated thread!
	 * 
	 * @param p The project to create.
	 * 
	 */
	public static void createProject(Project p) throws Exception {
    // Notify about project creation START.
    OperationListenersManager.getInstance().notifyAboutOperationStart(new CreateProjectOperationInfo(p.getMap()));

    // Create the new project.
    try {
      // The controller is built inside the try, so a failure while constructing it is still
      // reported as a failed creation.
      LocalController ctrl = new LocalController();
  		ctrl.createProject(p);
  		
  	  // Notify about project creation SUCCESS.
      OperationListenersManager.getInstance().notifyAboutOperationSuccess(new CreateProjectOperationInfo(p.getMap()));
  	} catch (Exception ex) {
  	  // Notify about project creation FAILED.
      OperationListenersManager.getInstance().notifyAboutOperationFailed(new CreateProjectOperationInfo(p.getMap()));
      // Rethrowing leaves the method before the memory step, so a failed project never gets a
      // project memory.
      throw ex;
  	}
		
		// The memory step runs only after a successful creation and only when the project
		// references at least one memory id.
		if(!p.getMemories().isEmpty()) {
			boolean shouldCreateProjectMemory = true;
			try {
				// Only IOException falls back to creating the memory; any other exception from the
				// lookup propagates even though the project already exists.
				boolean memoryExists = getMemoryById(p.getId()) != null;
				if (memoryExists) {
					shouldCreateProjectMemory = false;
				}
			} catch (IOException e) {
				LOGGER.warn("Cannot check if the project memory already exists. We'll create new memory.", e);
			}
			if (shouldCreateProjectMemory) {
				// create a memory with the id of the project
				createProjectMemory(p);
			}
		}
		
	}

	/**
	 * Creates a memory with the id of the project.
	 * Calls the back-end memory creation synchronized
	 * 
	 * @param project
	 */
	private static void createProjectMemory(Project project) throws IOException {
		// The memory reuses the project id, which is why the existence check above looks it up
		// with that id; the source language is resolved by code here, unlike the name-based lookup
		// in the public createMemory.
		Memory memory = new Memory(project.getId(), project.getTitle(), "", new Date(), new Date(),
				LanguagesManager.getInstance().getLanguageByCode(project.getSrcLanguage()));

		createMemory(memory);
	
		
	}

	/**
	 * Builds a project whose only memory id is its own id and delegates to the Project overload,
	 * so the new project always gets its matching memory unless one already exists.
	 */
	public static void createProject(String title, @Nonnull String root, @Nonnull String sourceLanguage,
			@Nonnull String[] targetLanguages) throws Exception {

	  // Create a project id. Use this id also for the memory!
	  long projectID = System.currentTimeMillis();
	  
		Date date = new Date();
		// For example, a projectID of 1000 becomes both the project id and the single memory id,
		// so createProject later creates memory 1000; Arrays.asList gives fixed-size lists backed
		// by the given array.
		Project p = new Project(projectID, title, "", root, date, date, sourceLanguage,
				Arrays.asList(targetLanguages), Arrays.asList(projectID), new ArrayList<>(),
				new HashMap<>());

		createProject(p);
	}

	public static void generateXLIFF(@Nonnull long projectId, @Nonnull String outputFolder,
			@Nonnull List<Language> targetLanguages, boolean reuseICEMatches, boolean useTranslationMemories,
			boolean ignoreSVGFiles, boolean segmentByParagraphs, @Nonnull String xliffVersion,
			@Nullable String ditavalPath, @Nonnull ILogger logger) throws Exception {
	  
	  LocalController ctrl = null;
	  // The start notification precedes controller construction, so a constructor failure is still
	  // paired with a failed notification.
	  OperationListenersManager.getInstance().notifyAboutOperationStart(new OperationInfo(OperationType.GENERATE_XLIFF));
    
		try {
	     ctrl = new LocalController();
      // The project is loaded by id through the same controller that then generates the XLIFF, so
      // an unknown id surfaces inside the try and is reported as failed.
      ctrl.generateXliff(ctrl.getProject(projectId), outputFolder, targetLanguages, reuseICEMatches,
          useTranslationMemories, false, ditavalPath, xliffVersion, false, false, false, ignoreSVGFiles,
          segmentByParagraphs, logger);

      OperationListenersManager.getInstance().notifyAboutOperationSuccess(new OperationInfo(OperationType.GENERATE_XLIFF));
    } catch (Exception e) {

    	OperationListenersManager.getInstance().notifyAboutOperationFailed(new OperationInfo(OperationType.GENERATE_XLIFF));
      throw e;
    }
	}

	@Nonnull
	public static List<Project> getProjects() throws Exception {
		LocalController ctrl = new LocalController();
		return ctrl.getProjects();
	}

	public static void importXLIFF(@Nonnull long projectId, @Nonnull String xliffDocument, @Nonnull String outputFolder,
			boolean updateMemory, boolean acceptUnapprovedTranslations, boolean ignoreInlineTagsErrors,
			@Nonnull ILogger logger) throws Exception {

		// The controller is created before the start notification, so if its constructor throws,
		// listeners receive neither start nor failed.
		LocalController ctrl = new LocalController();
		
		OperationListenersManager.getInstance().notifyAboutOperationStart(new OperationInfo(OperationType.IMPORT_XLIFF));
	    try {
		ctrl.importXliff(ctrl.getProject(projectId), xliffDocument, outputFolder, updateMemory,
				acceptUnapprovedTranslations, ignoreInlineTagsErrors, logger);

	    	OperationListenersManager.getInstance().notifyAboutOperationSuccess(new OperationInfo(OperationType.IMPORT_XLIFF));
	    } catch (Exception e) {
	    	OperationListenersManager.getInstance().notifyAboutOperationFailed(new OperationInfo(OperationType.IMPORT_XLIFF));
	    	throw e;
	    }
	}

	public static void updateProject(@Nonnull Project project) throws Exception {
		// Listeners get the project's map path, which lets them identify which project changed.
		OperationListenersManager.getInstance().notifyAboutOperationStart(new EditProjectOperationInfo(project.getMap()));
	    try {
			LocalController ctrl = new LocalController();
			ctrl.updateProject(project);
	    	OperationListenersManager.getInstance().notifyAboutOperationSuccess(new EditProjectOperationInfo(project.getMap()));
	    } catch (Exception e) {
	    	OperationListenersManager.getInstance().notifyAboutOperationFailed(new EditProjectOperationInfo(project.getMap()));
	    	throw e;
	    }
	}

	/**
	 * Unlike creation and editing, removal sends no operation notification, so listeners keyed on
	 * those events are not told about it.
	 */
	public static void removeProject(long id) throws Exception {
		LocalController ctrl = new LocalController();
		ctrl.removeProject(id);
	}

	@Nonnull
	public static List<Memory> getMemories() throws Exception {
		LocalController ctrl = new LocalController();
		return ctrl.getMemories();
	}

	@Nullable
	public static Memory getMemoryById(long id) throws Exception {
		LocalController ctrl = new LocalController();
		return ctrl.getMemory(id);
	}

	public static void removeMemory(long id) throws Exception {
		LocalController ctrl = new LocalController();
		ctrl.removeMemory(id);
	}

	public static void updateMemory(@Nonnull Memory memory) throws Exception {
		LocalController ctrl = new LocalController();
		ctrl.updateMemory(memory);
	}

	public static void importTMX(@Nonnull Memory memory, @Nonnull String filePath) throws Exception {
		LocalController ctrl = new LocalController();
		ctrl.importTMX(memory, filePath);
	}

	public static void exportTMX(@Nonnull Memory memory, @Nonnull String folderPath) throws Exception {
		LocalController ctrl = new LocalController();
		ctrl.exportTMX(memory, folderPath);
	}

	/**
	 * Create a memory and saves it to the disk
	 * 
	 * @param name
	 * @param description
	 * @param sourceLanguageName
	 * @return the created memory.
	 */
	public static Memory createMemory(@Nonnull String name, @Nonnull String description, @Nonnull String sourceLanguageName) throws IOException {
		Date date = new Date();
		// The id is the current time in milliseconds, so two memories created within the same
		// millisecond get the same id.
		Memory memory = new Memory(System.currentTimeMillis(), name, description, date, date,
				LanguagesManager.getInstance().getLanguageByName(sourceLanguageName));

		// The memory is persisted before being returned, so callers receive a memory that already
		// exists in the back end.
		createMemory(memory);
		return memory;
	}
	
	/**
	 * Calls the back-end memory creation synchronized.
	 * 
	 * @param memory The memory to create.
	 */
	public static void createMemory(@Nonnull Memory memory) throws IOException {
		LocalController ctrl = new LocalController();
		ctrl.createMemory(memory);

	}
}
