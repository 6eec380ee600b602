package com.valtevik.fluenta.translation.cache;

import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.exceptions.MemoryInUseException;
import com.valtevik.fluenta.translation.operations.OperationType;
import com.valtevik.fluenta.translation.operations.info.CreateProjectOperationInfo;
import com.valtevik.fluenta.translation.operations.info.EditProjectOperationInfo;
import com.valtevik.fluenta.translation.operations.info.OperationInfo;
import com.valtevik.fluenta.translation.operations.listeners.IOperationListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Useful methods to cache date like files paths and projects. 
 * Before requesting this data from the file system the caller should verify if
 * it exists here first.
 * 
 *  
 *
 */
public class CacheManager implements IOperationListener {
	/**
	 * Maps the already loaded projects by ditamap path
	 */
	private final Map<String, Project> fluentaProjectsMap;
	/**
	 * Maps the paths of the already converted URIs in this session
	 */
	private final Map<URI, String> uriFilesPaths;
	/**
	 * A soft info that indicates if all projects were loaded or not.
	 */
	private boolean areProjectsLoaded = false;

	/**
	 * Singleton constructor.
	 */
	private CacheManager() {
		// Plain HashMaps with no locking; the cache assumes single-threaded access.
		fluentaProjectsMap = new HashMap<>();
		uriFilesPaths = new HashMap<>();
	}
	
	
  /**
   * Singleton holder class.
   */
  private static class SingletonHelper {

    /**
     * The instance. 
     */
    private static final CacheManager INSTANCE = new CacheManager();
  }

  /**
   * Get the instance.
   */
  public static CacheManager getInstance() {
    // The holder class is loaded on first call, giving lazy, thread-safe creation of the instance.
    return SingletonHelper.INSTANCE;
  }

	@Override
	public void start(OperationInfo operationInfo) {
		// We do not take any action here.
	}
	

	@Override
	public void failed(OperationInfo operationInfo) {
		// We do not take any action here.
	}

	@Override
	public void success(OperationInfo operationInfo) {
	  // Only successful create and edit operations invalidate the cache; start and failed events
	  // are ignored.
	  if(operationInfo.getOperation() == OperationType.CREATE_PROJECT) {
		  CreateProjectOperationInfo creationProjectInfo = (CreateProjectOperationInfo)operationInfo;
		  // The entry is removed even if it holds a cached null, so a ditamap that had no project
		  // is looked up again.
		  fluentaProjectsMap.remove(creationProjectInfo.getDitamapOfCreatedProject());

		  // This soft info is set to false because the creation of a new project means that another project is
		  // added to the list of persistent projects. Requires another reload next time.
		  areProjectsLoaded = false;
	  } else if(operationInfo.getOperation() == OperationType.EDIT_PROJECT) {
		  EditProjectOperationInfo editProjectInfo = (EditProjectOperationInfo)operationInfo;
		  fluentaProjectsMap.remove(editProjectInfo.getDitamapOfEditedProject());

		  // This soft info is set to false because the edition of a project means that the
		  // list of persistent projects is changed. Requires another reload next time.
		  areProjectsLoaded = false;
	  }
	}


	/**
	 * Tries and retrieves the already loaded path of the URI in order to avoid a heavy operation.
	 * If the path is not loaded, we get it from our utility access and add it to our cache.
	 * 
	 * @param uri	the URI currently in Oxygen 
	 */
	public Optional<String> getFilePathByURI(@Nonnull URI uri) throws MalformedURLException {
		Optional<String> toReturn;
		
		// containsKey is used because null paths are cached too; a URI that located no file is not
		// resolved again.
		if(uriFilesPaths.containsKey(uri)) {
			toReturn = Optional.ofNullable(uriFilesPaths.get(uri));
		} else {
			File file = PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().locateFile(uri.toURL());
			String ditamapLocation = file != null ? file.getAbsolutePath()  :null;
			uriFilesPaths.put(uri, ditamapLocation);
			toReturn = Optional.ofNullable(ditamapLocation);
		}
		
		return toReturn;
	}
	
	/**
	 * Tries and retrieves the already loaded project path from the path of a ditamap in order to avoid a heavy operation.
	 * If the project path is not loaded, we get it from the folder resources and add it to our cache.
	 * 
	 * @param ditamapPath	the path of the file.
	 */
	public Optional<Project> getProjectByDitamap(@Nonnull String ditamapPath) throws Exception {
		Optional<Project> toReturn = Optional.empty();
		
		/*
		 * Scenario 1: the project corresponding to the current ditamap was loaded beforehand
		 * 				so we retrieve the already loaded project.
		 */
		if (fluentaProjectsMap.containsKey(ditamapPath)) {
			toReturn = Optional.ofNullable(fluentaProjectsMap.get(ditamapPath));
		/*
		 * Scenario 2: we load the projects from resources (only if they were not loaded beforehand) and
		 * 				try to retrieve the current desired project
		 */
		} else {
			// Scenario 2 reloads all projects at most once until a create, edit or reset clears
			// the flag.
			if(!areProjectsLoaded) {
				// Scenario 2.1: the current project is found by name in the loaded projects from resource
				List<Project> projects = APIAccess.getProjects();
				
				for (Project project : projects) {
					String projectPath = project.getMap();
					// Every loaded project is cached by its map path, not only the one requested.
					fluentaProjectsMap.put(projectPath, project);
					
					if (ditamapPath.equals(projectPath)) {
						toReturn = Optional.of(project);
					} 
				} 
				
				/*
				 * Scenario 2.2: We consider that the current ditamap is not associated with a project at all
				 * so a future request to find the project associated with the ditamap
				 * is met with the already null value in the cache.
				 */
				if(toReturn.isEmpty()) {
					// A null value records that this ditamap has no project, so containsKey
					// answers future lookups without a reload.
					fluentaProjectsMap.put(ditamapPath, null);
				}
				
				areProjectsLoaded = true;
			// Scenario 3: Projects were already loaded before, but none of them contain the desired project.
			} else {
				// Projects are already loaded and this path was not among them, so it is cached as
				// having no project.
				fluentaProjectsMap.put(ditamapPath, null);
			}
		}
		
		return toReturn;
	}


	/**
	 * Resets the state of the cache to default.
	 */
	public void reset() {
		areProjectsLoaded = false;
		// The URI path cache is kept; only project data is cleared.
		fluentaProjectsMap.clear();
	}
	
	/**
	 * Check if the memory with the given id is already used in a project. 
	 * If it is, an exception will be thrown.
	 * 
	 * @param id
	 * 
	 * @throws Exception
	 *           if the memory is used in a project.
	 */
	public void checkIfMemoryIsUsed(long id) throws Exception {
		Collection<Project> projects;
		
		if (!areProjectsLoaded) {
			projects = APIAccess.getProjects();
			// Loading here also fills the project map, so later ditamap lookups are served from
			// the cache.
			projects.forEach(loadedProject -> fluentaProjectsMap.put(loadedProject.getMap(), loadedProject));

			areProjectsLoaded = true;
		} else {
			// Cached values can include null entries for ditamaps without a project, skipped
			// below.
			projects = fluentaProjectsMap.values();
		}
			
		for (Project project : projects) {
			if (project == null) {
				continue;
			}
			
			List<Long> memoriesIds = project.getMemories();
			
			for (Long memoryId : memoriesIds) {
				if (id == memoryId) {
					// The first project found using the memory causes the throw; the memory name
					// is fetched again by id.
					throw new MemoryInUseException(APIAccess.getMemoryById(id).getName(), project.getTitle());
				}
			}
		}
	}
}
