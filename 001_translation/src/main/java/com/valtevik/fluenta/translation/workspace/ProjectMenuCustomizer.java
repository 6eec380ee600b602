package com.valtevik.fluenta.translation.workspace;

import com.velnelin.fluenta.models.Project;
import com.valtevik.fluenta.translation.actions.CreateProjectAction;
import com.valtevik.fluenta.translation.actions.EditProjectAction;
import com.valtevik.fluenta.translation.actions.GenerateXLIFFAction;
import com.valtevik.fluenta.translation.actions.ImportXLIFFAction;
import com.valtevik.fluenta.translation.actions.ManageMemoriesAction;
import com.valtevik.fluenta.translation.actions.MenuActionsUtil;
import com.valtevik.fluenta.translation.actions.OpenPreferencesPageAction;
import com.valtevik.fluenta.translation.actions.TranslateWithOxygenAITranslatorAction;
import com.valtevik.fluenta.translation.cache.CacheManager;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LanguagesManager;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.icons.Icons;

import java.io.File;
import java.util.Optional;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectPopupMenuCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Customizer per il menu contestuale dei file nel Project View di Oxygen.
 * Aggiunge azioni Fluenta quando viene selezionato un unico file .ditamap.
 */
public class ProjectMenuCustomizer implements ProjectPopupMenuCustomizer {

  private StandalonePluginWorkspace pluginWorkspaceAccess;
  
  private static final Logger LOGGER = LoggerUtil.createLogger(ProjectMenuCustomizer.class);
  
  public ProjectMenuCustomizer(StandalonePluginWorkspace pluginWorkspaceAccess) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
  }

  @Override
  public void customizePopUpMenu(Object popUp) {
    JPopupMenu menu = (JPopupMenu) popUp;
    
    // ottieni la selezione corrente
    ProjectController projectManager = pluginWorkspaceAccess.getProjectManager();
    File[] selectedFiles = projectManager.getSelectedFiles();
    
    // verifica se è selezionato esattamente un file .ditamap
    File ditamapFile = getSelectedDitaMapFile(selectedFiles);
    
    if (ditamapFile != null) {
      // aggiungi l'azione Fluenta al menu
      addFluentaActionsToMenu(menu, ditamapFile);
    }
  }
  
  /**
   * Verifica se è selezionato esattamente un file .ditamap.
   * @param selectedFiles L'array dei file selezionati.
   * @return Il file .ditamap se è selezionato esattamente uno, null altrimenti.
   */
  private File getSelectedDitaMapFile(File[] selectedFiles) {
    if (selectedFiles == null || selectedFiles.length == 0) {
      return null;
    }
    
    File ditamapFile = null;
    int ditamapCount = 0;
    
    for (File file : selectedFiles) {
      // Directories are skipped even if their name ends in .ditamap; the last matching file is
      // kept but returned only when the count is one.
      if (file.isFile() && isDitaMapFile(file)) {
        ditamapCount++;
        ditamapFile = file;
      }
    }
    
    // restituisci il file solo se è esattamente uno
    return (ditamapCount == 1) ? ditamapFile : null;
  }
  
  /**
   * Verifica se il file è un file .ditamap.
   * @param file Il file da verificare.
   * @return true se è un file .ditamap.
   */
  private boolean isDitaMapFile(File file) {
    // Lower-casing makes the check case-insensitive, so "Map.DITAMAP" matches.
    String fileName = file.getName().toLowerCase();
    return fileName.endsWith(".ditamap");
  }

  /**
   * Aggiunge le azioni Fluenta al menu contestuale.
   * @param menu Il menu contestuale.
   * @param ditamapFile Il file .ditamap selezionato.
   */
  private void addFluentaActionsToMenu(JPopupMenu menu, File ditamapFile) {
    try {
      String ditamapPath = ditamapFile.getAbsolutePath();
      // An empty result means no Fluenta project is linked to this absolute path, which switches
      // the menu to the create-project variant.
      Optional<Project> project = CacheManager.getInstance().getProjectByDitamap(ditamapPath);
      
      // crea il menu Fluenta
      JMenu fluentaMenu = createFluentaMenu(ditamapPath, ditamapFile, project);
      
      // cerca la posizione dell'azione "Translate Fluenta" nel menu
      int actionIndex = MenuActionsUtil.findActionIndex(menu, 
          pluginWorkspaceAccess.getActionsProvider(), "Project/Translate_Fluenta");
      
      // The Fluenta submenu takes the exact slot of the existing "Project/Translate_Fluenta" item,
      // keeping menu order; without that item it is appended after a separator.
      if (actionIndex != -1) {
        // Sostituisci l'azione esistente con il menu
        menu.remove(actionIndex);
        menu.insert(fluentaMenu, actionIndex);
      } else {
        // Aggiungi il menu alla fine se non c'è l'azione esistente
        menu.addSeparator();
        menu.add(fluentaMenu);
      }
      
    } catch (Exception e) {
      // Any failure here only omits the Fluenta menu; the rest of the popup still shows.
      LOGGER.error("Error adding Fluenta actions to menu: " + e.getMessage(), e);
    }
  }
  
  /**
   * Crea il menu Fluenta con le azioni appropriate.
   * @param ditamapPath Il percorso del file .ditamap.
   * @param ditamapFile Il file .ditamap.
   * @param project Il progetto associato (se esiste).
   * @return Il menu Fluenta.
   */
  private JMenu createFluentaMenu(String ditamapPath, File ditamapFile, Optional<Project> project) {
    // The menu is rebuilt on every popup, so actions always reflect the current cache state.
    JMenu fluentaMenu = OxygenUIComponentsFactory.createMenu(
        Translator.getTranslator().getTranslation("Fluenta_Title"));
    // Use the 16x16 icon
    fluentaMenu.setIcon(Icons.getIcon("/images/DockableFrameAITranslator16.png"));
    
    // Edit, generate, translate and import need an existing project; otherwise only creation is
    // offered.
    if (project.isPresent()) {
      addProjectPresentActions(fluentaMenu, project.get());
    } else {
      addProjectAbsentActions(fluentaMenu, ditamapPath, ditamapFile);
    }
    
    // Memories and preferences are added in both cases, after the project-specific items.
    addCommonActions(fluentaMenu);
    
    return fluentaMenu;
  }
  
  /**
   * Aggiunge le azioni quando il progetto esiste.
   * @param fluentaMenu Il menu Fluenta.
   * @param project Il progetto esistente.
   */
  private void addProjectPresentActions(JMenu fluentaMenu, Project project) {
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new EditProjectAction(project)));
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new GenerateXLIFFAction(project)));
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new TranslateWithOxygenAITranslatorAction()));
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new ImportXLIFFAction(project)));
  }
  
  /**
   * Aggiunge le azioni quando il progetto non esiste.
   * @param fluentaMenu Il menu Fluenta.
   * @param ditamapPath Il percorso del ditamap.
   * @param ditamapFile Il file ditamap.
   */
  private void addProjectAbsentActions(JMenu fluentaMenu, String ditamapPath, File ditamapFile) {
    // Rileva automaticamente la lingua di origine
    String detectedLanguage = LanguagesManager.getInstance().detectDitaMapLanguageFromFile(ditamapFile);

    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new CreateProjectAction(ditamapPath, detectedLanguage)));
  }
  
  /**
   * Aggiunge le azioni comuni a tutti i menu.
   * @param fluentaMenu Il menu Fluenta.
   */
  private void addCommonActions(JMenu fluentaMenu) {
    fluentaMenu.addSeparator();
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new ManageMemoriesAction()));
    fluentaMenu.addSeparator();
    fluentaMenu.add(OxygenUIComponentsFactory.createMenuItem(new OpenPreferencesPageAction()));
  }
}
