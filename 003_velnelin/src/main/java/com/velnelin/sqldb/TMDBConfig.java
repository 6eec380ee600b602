/*
 * Loads the per-database SQL and connection settings from the tmdb_config.xml resource and exposes
 * them for one chosen database type. The constructor parses the file once and keeps the first
 * dbtype element whose name attribute matches the requested type. Every later call reads from that
 * element, so the XML is not parsed again. Most accessors return the text of one named child
 * element, and the step accessors return lists of step elements in document order. When no type
 * matched, the guarded accessors return null, or false for isFileBased.
 */
package com.velnelin.sqldb;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.xml.sax.SAXException;

/**
 * Manages the configuration of a DB.
 */

public class TMDBConfig{
  /**
   * The matched dbtype element. It stays null when the configuration has no entry with the
   * requested name, which is the state every null check below tests.
   */
  private Element dbtype=null;

  /**
   * 
   * @param type             Type of Database to use.
   *                         Requires a configuration to exist for it.
   * @throws SAXException    If the TM_db configuration file is not welformed
   * @throws IOException     If the TM_db configuration file can not be read
   */
  public TMDBConfig(String type) throws SAXException, IOException{
    SAXBuilder builder=new SAXBuilder();
    // getResource resolves the name relative to this class's package, so the file must sit in the
    // same package directory on the classpath.
    Document doc=builder.build(TMDBConfig.class.getResource("tmdb_config.xml"));
    Element root=doc.getRootElement();
    List<Element> dbtypes=root.getChildren("dbtype");
    Iterator<Element> i = dbtypes.iterator();
    while(i.hasNext()){
      Element e=i.next();
      // The comparison is case-sensitive and the loop stops at the first match, so with duplicate
      // names only the earliest entry is used.
      if(e.getAttributeValue("name").equals(type)){
        dbtype=e;
        break;
      }
    }
  }

   public String getDriverName(){
    // Returns null rather than failing when no type matched, so callers must check the result
    // before using it.
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("driver").getText();
  }


  public String getURL(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("url").getText(); 
  }
  
  public boolean isFileBased(){
    if(dbtype==null){
      return false;
    }
    // The filebased attribute is compared ignoring case, so "yes" and "YES" both give true; any
    // other value gives false.
    return dbtype.getAttributeValue("filebased").equalsIgnoreCase("Yes"); 
  }

  /**
   * Builds connection properties from the property children of the selected type's config-property
   * element. Each property's text is stored under its name attribute after its placeholders are
   * filled from params, which is read by the keys name, user, password, server, port and instance.
   * Unlike the accessors it has no null check on dbtype, so it needs a type the constructor found.
   */
  public Properties getProperties(Hashtable<String, String> params){
    Properties prop = new Properties();
    String dbname = params.get("name");
    String dbuser = params.get("user");
    String dbpassword = params.get("password");
    String dbserver = params.get("server");
    String dbport = params.get("port");
    String dbinstance = params.get("instance");
    List<Element> properties = dbtype.getChild("config-property").getChildren("property");
    Iterator<Element> i = properties.iterator();
    while(i.hasNext()){
      Element e = i.next();
      String text = e.getText();

      // The placeholder patterns contain only letters and underscores, so as regexes they match
      // themselves literally. For example, with server "db1" and port "5432", the text
      // "__SERVER_NAME__:__PORT_NUMBER__" becomes "db1:5432".
      text = text.replaceAll("__SERVER_NAME__", literal(dbserver));
      text = text.replaceAll("__DATABASE_NAME__",literal(dbname));
      text = text.replaceAll("__PORT_NUMBER__",literal(dbport));
      text = text.replaceAll("__USER__",literal(dbuser));
      text = text.replaceAll("__PASSWORD__",literal(dbpassword));
      text = text.replaceAll("__INSTANCE__",literal(dbinstance));

      prop.setProperty(e.getAttributeValue("name"),text); 
    }
    
    return prop;
  }

  // values may contain '$' or '\', which replaceAll would treat as group references
  private static String literal(String value){
    // Example: the password "a$1" is quoted to "a\$1", which replaceAll writes back as the three
    // characters a$1. A null value is passed through as null.
    return value == null ? null : Matcher.quoteReplacement(value);
  }

  public String getCreateSystemDbString(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("create-sfishdb").getText(); 
  }


   public List<Element> getSysCreationSteps(){
    if(dbtype==null){
      return null;
    }
    // These steps come from create-sfishtables, while getCreationSteps reads create-tables, so the
    // configuration keeps the two step sets apart.
    return dbtype.getChild("create-sfishtables").getChildren("step"); 
  }

  public String getInsertDb(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insert-db").getText(); 
  }

  public String getRemoveDb(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("remove-db").getText(); 
  }

  public String getGetDbs(){
    if(dbtype==null){
      return null;
    }
    // The element name get-dblist differs from the method name, so search the XML by element name
    // when editing.
    return dbtype.getChild("get-dblist").getText(); 
  }

  public String getCreateDatabaseString(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("create-database").getText(); 
  }

  public String getInsertTU(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insertTU").getText(); 
  }

  public String getInsertTUV(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insertTUV").getText(); 
  }

  public String getInsertMATRIX(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insertMATRIX").getText(); 
  }

  public String getSearchMATRIX(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("searchMATRIX").getText();
  }


  public String getRetrieveTUV(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveTUV").getText(); 
  }

  public String getRetrieveTU(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveTU").getText(); 
  }

  public String getUpdateTUV(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("updateTUV").getText();
  }


  public List<Element> getCreationSteps(){
    if(dbtype==null){
      return null;
    }
    // Returns the step elements themselves; the caller reads their text and attributes.
    return dbtype.getChild("create-tables").getChildren("step"); 
  }

   public String getRemoveTUV(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("removeTUV").getText(); 
  }

   public String getRemoveMATRIX(){
    if(dbtype==null){
      return null;
    }
    // Reads removeMATRIX, which is a different element from removeMatrixLang read by
    // getRemoveMatrix below.
    return dbtype.getChild("removeMATRIX").getText(); 
  }

   public String getDropDatabaseString(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("drop-database").getText(); 
  }


  public List<Element> getRemoveSteps(){
    if(dbtype==null){
      return null;
    }
    // Reads step children of the same drop-tables element that getDropTable scans for drop-table
    // children, so that one element carries both forms.
    return dbtype.getChild("drop-tables").getChildren("step"); 
 }

  public String getRemoveTU(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("removeTU").getText(); 
  }

  public String getRemoveTU_NOTE(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("removeTU_NOTE").getText(); 
 }

  public String getRemoveTU_PROP(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("removeTU_PROP").getText(); 
  }

  public String getInsertTU_NOTE(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insertTU_NOTE").getText(); 
  }

  public String getInsertTU_PROP(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("insertTU_PROP").getText(); 
  }

  public String retrieveAllTU (){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveAllTU").getText(); 
  }

  public  String retrieveAllTUV (){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveAllTUV").getText(); 
  }

  public String getRetrieveTU_NOTE(){
     if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveTU_NOTE").getText(); 
  }
      
   
  public String getRetrieveTU_PROP(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveTU_PROP").getText(); 
  }

  public String[] getDropTable(){
    if(dbtype==null){
      return null;
    }
    // Copies the text of each drop-table child into the array in document order. A type with no
    // drop-table children yields an empty array, not null.
    Element e=dbtype.getChild("drop-tables");
    List<Element> l = e.getChildren("drop-table");
    String[] result = new String[l.size()];
    for(int i=0; i<l.size(); i++){
      Element j = l.get(i);
      result[i] =  j.getText();
    }
    return result;
  }


  public String getAllLanguages(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("getAllLanguages").getText();
  }

  public String getAllProjects(){
    if(dbtype==null){
      return null;
    }
    // The element is named getProjects, not getAllProjects.
    return dbtype.getChild("getProjects").getText();
  }

  public String getRetrieveTUV_SEG(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveTUV_SEG").getText();
  }

  public String getTUV_LIST(){
    if(dbtype==null){
      return null;
    }
    // Reads retrieveTUV_LIST, whose name differs from the method's.
    return dbtype.getChild("retrieveTUV_LIST").getText();
  }

  public String getFreeSearch(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("freeSearch").getText();
  }
  
  public String getLanguages(){
    if(dbtype==null){
      return null;
    }
    // Reads the readLanguages element, which is distinct from getAllLanguages above.
    return dbtype.getChild("readLanguages").getText();
  }

  public String getCreateMatrix(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("createMatrix").getText();
  }

  public String getAddLanguage(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("addLanguage").getText();
  }

  public String getSearchTranslation(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("searchTranslation").getText();
  }


  public String getRemoveMatrix(){
    if(dbtype==null){
      return null;
    }
    // Reads removeMatrixLang, not the removeMATRIX element used by getRemoveMATRIX.
    return dbtype.getChild("removeMatrixLang").getText();
  }

  public String getAllCustomers(){
    if(dbtype==null){
      return null;
    }
    // The element is named getCustomers; getAllSubjects below likewise reads getSubjects.
    return dbtype.getChild("getCustomers").getText();
  }

  public String getAllSubjects(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("getSubjects").getText();
  }

  public String getRetrieveAllTuvLang(){
    if(dbtype==null){
      return null;
    }
    return dbtype.getChild("retrieveAllTuvLang").getText();
  }
}
