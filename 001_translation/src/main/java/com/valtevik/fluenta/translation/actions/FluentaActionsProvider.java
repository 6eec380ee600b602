/*
 * Registers one MenusAndToolbarsContributorCustomizer that builds a Fluenta submenu for the DITA
 * Map popup. The map's editor location is resolved to a local path through CacheManager. Without a
 * path, a reduced menu is built whose create and memories items only open a not-compatible dialog.
 * With a path, the cached project for that map decides between a create item and the edit,
 * generate, AI-translate and import items. Both of those cases end with the manage-memories and
 * preferences items. The submenu replaces the Translate_Fluenta entry at its index, or is appended
 * after a separator.
 */
package com.valtevik.fluenta.translation.actions;

import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.cache.CacheManager;
import com.valtevik.fluenta.translation.configuration.ConfigurationHelper;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.dialogs.FluentaNotCompatibleWithRemoteDitamapDialog;
import com.valtevik.fluenta.translation.view.icons.Icons;

import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;

import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Provides methods to populate menus with Fluenta actions.
 */
public class FluentaActionsProvider {

  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerUtil.createLogger(FluentaActionsProvider.class);
  
  private FluentaActionsProvider() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  
  /**
   * Populates the DITA Map popup menu {@link JPopupMenu} with items related
   * to Fluenta.
   * 
   * @param pluginWS A plugin workspace.
   */
  public static void populateDitaMapMenuWithActions(StandalonePluginWorkspace pluginWS) {
    MenusAndToolbarsContributorCustomizer menuCust = new MenusAndToolbarsContributorCustomizer() {
      @Override
      public void customizeDITAMapPopUpMenu(JPopupMenu m, WSDITAMapEditorPage p) {
        try {
          // Get existing Fluenta menu or index where it should be placed
          int actionIndex = MenuActionsUtil.findActionIndex(m, pluginWS.getActionsProvider(), "DITA_Maps_Manager/Translate_Fluenta");

          // toURI can throw for a malformed location. Like any failure in this block, it lands in
          // the catch below, so no Fluenta submenu is inserted for this popup.
          URI ditamapURI = p.getParentEditor().getEditorLocation().toURI();
          // An empty result means no local path is known for this URI, and the code then treats
          // the map as remote.
          Optional<String> ditamapLocation = CacheManager.getInstance().getFilePathByURI(ditamapURI);
          
          if (ditamapLocation.isEmpty()) {
          	/*
          	 * If we do not have a local copy or data, then show not compatible dialog.
          	 */
          	JMenu remoteResourcesFluentaMenu = createRemoteResourcesFluentaMenu();          
          	// -1 means the Translate_Fluenta item was not found. Otherwise that item is removed
          	// and the submenu takes its exact position.
          	if (actionIndex != -1) {
              m.remove(actionIndex);
              m.insert(remoteResourcesFluentaMenu, actionIndex);
            } else {
              m.addSeparator(); // Add separator if Fluenta menu should be added at the end
              m.add(remoteResourcesFluentaMenu);
            }
          	return;
          }
          
          // The map's root element is passed so that the create-project branch can detect the
          // default source language from it.
          JMenu fluentaMenu = createFluentaMenu(ditamapLocation.get(),
            p.getDocumentController().getAuthorDocumentNode().getRootElement());

          if (actionIndex != -1) {
            m.remove(actionIndex);
            m.insert(fluentaMenu, actionIndex);
          } else {
            m.addSeparator(); // Add separator if Fluenta menu should be added at the end
            m.add(fluentaMenu);
          }
        } catch (Exception e) {
          // If building the menu fails before the folders have been verified, verify them. This
          // customizer stays registered, so later popups build the menu again.
          LOGGER.error(e.getMessage(), e);
          // If the Fluenta folders were not verified yet, check them.
          if (!ConfigurationHelper.wasVersionsVerified()) {
            // The folder check is started with a callback that ignores the status, so nothing is
            // retried for the popup that failed.
            ConfigurationHelper.checkProjectsAndMemoriesFolders((status) -> {
              // Nothing to add: the next popup uses the migrated folders.
            });
          }
        }
      }

      // Any exception from the cache lookup or from building actions propagates to the catch in
      // customizeDITAMapPopUpMenu, which logs it and may start folder verification.
      private JMenu createFluentaMenu(@Nonnull String ditamapPath, @Nonnull AuthorElement authorElement) throws Exception {
        JMenu fluentaMenu = OxygenUIComponentsFactory.createMenu(Translator.getTranslator().getTranslation("Fluenta_Title"));
        fluentaMenu.setIcon(Icons.getIcon("/images/DockableFrameAITranslator16.png"));
        
        // The project is found through the cache by ditamap path, so the items reflect what the
        // cache holds when the popup is built.
        final Optional<Project> project = CacheManager.getInstance().getProjectByDitamap(ditamapPath);

        if (project.isPresent()) {
          addActionsForProjectPresent(fluentaMenu, project.get());
        } else {
          addActionsForProjectAbsent(fluentaMenu, ditamapPath, authorElement);
        }
        
        // Appended after either branch, so memories and preferences are reachable whether or not
        // the map has a project.
        addCommonActions(fluentaMenu);
        
        return fluentaMenu;
      }

	// Mirrors the normal menu's separators, but only the preferences item does real work. The
	// create-project and memories items both open the not-compatible dialog.
	private static JMenu createRemoteResourcesFluentaMenu() {
		JMenu fluentaMenu = OxygenUIComponentsFactory.createMenu(Translator.getTranslator().getTranslation("Fluenta_Title"));
		fluentaMenu.setIcon(Icons.getIcon("/images/DockableFrameAITranslator16.png"));
		fluentaMenu.setEnabled(true);
		
		fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
		      new AbstractAction( Translator.getTranslator().getTranslation("Create_Project") + " ...") {
		        @Override
		        public void actionPerformed(ActionEvent e) {
		          showNotCompatibleWithRemoteDitamap();
		        }
		      }));
		
		fluentaMenu.addSeparator();

		fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
		      new AbstractAction(Translator.getTranslator().getTranslation("Manage_Translation_Memories") + " ...") {
		        @Override
		        public void actionPerformed(ActionEvent e) {
		          showNotCompatibleWithRemoteDitamap();
		        }
		      }));

		fluentaMenu.addSeparator();
		fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(getOpenPreferencesPageAction()));     
		return fluentaMenu;
	}

	// A new dialog instance is created and shown on each click.
	private static void showNotCompatibleWithRemoteDitamap() {
		FluentaNotCompatibleWithRemoteDitamapDialog dialog = new FluentaNotCompatibleWithRemoteDitamapDialog();
		dialog.setVisible(true);
	}

	private void addCommonActions(JMenu fluentaMenu) {
		 /*
         * Separator before manage memories action.
         */
        fluentaMenu.addSeparator();
        
        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(getManageMemoriesAction()));
        
        /*
         * Separator before preferences option.
         */
        fluentaMenu.addSeparator();        
        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(getOpenPreferencesPageAction()));            
		
      }

      private void addActionsForProjectAbsent(@Nonnull JMenu fluentaMenu, @Nonnull String ditamapPath,
          @Nonnull AuthorElement authorElement) {
        /*
         * Create Project option.
         */
        
        // Get default selected language for project's source language.
        final String detectedLanguage = LanguagesManager.getInstance().detectDitaMapLanguageName(authorElement);
        
        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
            getCreateProjectAction(ditamapPath, detectedLanguage)));
      }

      // Items follow the workflow order: edit, generate XLIFF, AI translate, import XLIFF. Each
      // project-bound action receives the Project read from the cache for this popup.
      private void addActionsForProjectPresent(@Nonnull JMenu fluentaMenu, @Nonnull Project project) {
        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
            getEditProjectAction(project)));

        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
            getGenerateXLIFFAction(project)));

        // Unlike its neighbours, this action is built without the project.
        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
            new TranslateWithOxygenAITranslatorAction()));

        fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(
            getImportXLIFFAction(project)));
      }
    };
    // The customizer is registered once here and then builds the submenu for each DITA Map popup.
    pluginWS.addMenusAndToolbarsContributorCustomizer(menuCust);
  }


	/**
	 * Each helper returns a new action on every call, so every popup gets actions tied to the
	 * project it read at that moment rather than shared instances.
	 */
	private static CreateProjectAction getCreateProjectAction(String ditamapLocation, String defaultSelectedLanguageName) {
		return new CreateProjectAction(ditamapLocation, defaultSelectedLanguageName);
	}
  
	private static GenerateXLIFFAction getGenerateXLIFFAction(@Nonnull final Project project) {
		return new GenerateXLIFFAction(project);    
	}
  
	private static ImportXLIFFAction getImportXLIFFAction(@Nonnull final Project project) {
		return new ImportXLIFFAction(project);    
	}
  
	private static EditProjectAction getEditProjectAction(@Nonnull final Project project) {
		return new EditProjectAction(project);    
	}
  
	private static ManageMemoriesAction getManageMemoriesAction() {
		return new ManageMemoriesAction();    
	}
  
	private static OpenPreferencesPageAction getOpenPreferencesPageAction() {
		return new OpenPreferencesPageAction();    
	}

}
