/*
 * Shows translation-memory matches for the current segment as tabs, each with a read-only source
 * pane over a target pane, and lets the user accept or flag the selected match. displayMatches
 * rebuilds the tabs from a list of match elements. It renders their inline markup through
 * parseElement and getTag against the segment's own tag table, and marks source differences with
 * DifferenceTagger. Selecting a tab, or stepping with showNext and showPrevious, sends the origin
 * to the bottom label, the difference-marked source to the owner's translation panel and the match
 * properties to the optional properties window. The match list and tag tables stay in fields that
 * setFont uses to rebuild the view.
 */
package com.velnelin.swordfish;

import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.DifferenceTagger;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Attribute;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Sits inside a collapsible PGroup whose expand and collapse events both ask the owner to lay out
 * its panels again; the tab folder and a bottom row of tool items share that group.
 */
public class MatchesPanel extends Composite {

    /**
     * Accept, accept-text and flag are enabled only while at least one real match tab exists;
     * setAccept toggles the first two.
     */
    private ToolItem accept;
    private ToolItem acceptText;
	private ToolItem flag;

	private CTabFolder folder;
    /**
     * Keys of the segment tag table already claimed while parsing one source or target text;
     * getTag skips them so each tag number is given out once per text.
     */
    private Hashtable<Integer,String> usedTags;
	private Swordfish owner;
    private Font font;
    private Label database;
    private Display display;
    /**
     * Segment tag table passed to displayMatches, tag number to tag text; getTag looks up a match
     * tag here by its full text.
     */
    private Hashtable<Integer,String> tags;
    /**
     * Last list given to displayMatches; it stays set after cleanScreen, so a later setFont
     * re-renders it.
     */
    private List<Element> matches;
    /**
     * Segment source text last passed to displayMatches; each match source is compared with it,
     * and it goes to the translation panel when no match is shown.
     */
    private String sourceText;
    private ToolItem properties;
	/**
	 * Properties window, null when closed; every selection path refreshes it only when it exists
	 * and is visible.
	 */
	protected MatchProperties propWindow;
	private PGroup holder;

    /**
     * display must be set before createInitialItem, which calls display.update(). The folder
     * listener reads database, which is created later, but only on a later user selection.
     */
    public MatchesPanel(Composite parent, Swordfish _owner) {
         super(parent,SWT.NONE);
         owner = _owner;
         display = getDisplay();
         GridLayout panelLayout = new GridLayout(1,true);
         panelLayout.horizontalSpacing = 0;
         panelLayout.verticalSpacing = 0;
         panelLayout.marginWidth = 0;
         panelLayout.marginHeight = 0;
         setLayout( panelLayout );
         
         holder = new PGroup(this, SWT.SMOOTH);
         holder.setText(Messages.getString("MatchesPanel.0")); //$NON-NLS-1$
         holder.setLayout( panelLayout );
         holder.setLayoutData(new GridData(GridData.FILL_BOTH));
         holder.addExpandListener( new ExpandListener() {
             @Override
             public void itemExpanded( ExpandEvent event ) {
            	 owner.layoutPanels();
             }
             @Override
             public void itemCollapsed( ExpandEvent event ) {
            	 owner.layoutPanels();
             }
         });
         
         folder = new CTabFolder(holder,SWT.BORDER | SWT.TOP);
         folder.setLayoutData(new GridData(GridData.FILL_BOTH));
         // On a user tab selection, shows the match origin (or a default message), hands the tab's
         // difference-marked source to the translation panel and refreshes the properties window.
         // The placeholder tab has no match data, so only the properties window is cleared for it.
         folder.addSelectionListener( new SelectionListener() {
             @Override
             public void widgetSelected( SelectionEvent e ) {
                 CTabItem selected = folder.getSelection();
                 if ( selected != null ) {
                     Element match = (Element) selected.getData();
                     if ( match != null ) {
                         database.setText( match.getAttributeValue(
                             "origin",Messages.getString("MatchesPanel.20")) ); //$NON-NLS-1$ //$NON-NLS-2$
                         display.update();
                         // The "sourceText" data was stored by displayMatches: the X differences
                         // from DifferenceTagger, or the plain segment source if tagging failed.
                         owner.tpanel.setSource((String) selected.getData("sourceText"));  //$NON-NLS-1$
                     }
                     if ( propWindow != null ) {
                    	 if ( propWindow.isVisible() ) {
		                     if ( match != null ) {
		                         Element group = match.getChild("prop-group"); //$NON-NLS-1$
		                         if ( group != null ) {
		                        	 propWindow.displayProperties( 
		                        			 group.getChildren( "prop" ), match.getPI() ); //$NON-NLS-1$
		                         } else {
		                        	 propWindow.displayProperties( new Vector<Element>(), match.getPI() );
		                         }
		                     } else {
		                    	 propWindow.displayProperties( new Vector<Element>(), new Vector<PI>() );
		                     }
                    	 }
                     }
                 }
             }
             @Override
             public void widgetDefaultSelected( SelectionEvent e ) {
                 // do nothing
             }
         });
         // The placeholder tab keeps the folder from being empty before any match list arrives.
         createInitialItem();

         Composite bottom = new Composite(holder,SWT.NONE);
         GridLayout bottomLayout = new GridLayout(2,false);
         bottomLayout.horizontalSpacing = 0;
         bottomLayout.verticalSpacing = 0;
         bottomLayout.marginWidth = 0;
         bottomLayout.marginHeight = 0;
         bottom.setLayout(bottomLayout);
         bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         
         ToolBar toolBar = new ToolBar(bottom,SWT.FLAT);
         
         accept = new ToolItem(toolBar,SWT.NONE);
         accept.setImage(new Image(display,"images/Normal/accept.png"));  //$NON-NLS-1$
         accept.setToolTipText(Messages.getString("MatchesPanel.24")); //$NON-NLS-1$
         accept.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent ev) {
				acceptAltTrans();
			}
         	
         });
         
         acceptText = new ToolItem(toolBar, SWT.NONE);
         acceptText.setImage(new Image(display,"images/Normal/accepttext.png"));  //$NON-NLS-1$
         acceptText.setToolTipText(Messages.getString("MatchesPanel.25")); //$NON-NLS-1$
         acceptText.addSelectionListener(new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent ev) {
				acceptPureText();
			}
        	 
         });
         
         new ToolItem(toolBar,SWT.SEPARATOR);
         
         flag = new ToolItem(toolBar, SWT.NONE);
         flag.setToolTipText(Messages.getString("MatchesPanel.26"));  //$NON-NLS-1$
         flag.setImage(new Image(display,"images/Normal/flag.png")); //$NON-NLS-1$
         // Flagging goes through the owner rather than calling flagItem here directly.
         flag.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e) {
					owner.flagItem();
				}
         });
         
         properties = new ToolItem(toolBar, SWT.NONE);
         properties.setToolTipText(Messages.getString("MatchesPanel.7")); //$NON-NLS-1$
         properties.setImage( new Image(display,"images/Normal/properties.png")); //$NON-NLS-1$
         properties.addSelectionListener(new SelectionAdapter() {
         	@Override
         	public void widgetSelected(SelectionEvent e) {
         		showMatchProperties();
         	}
         });
         
         new ToolItem(toolBar,SWT.SEPARATOR);
         
         // Shows the origin of the selected match; "*" until the first match list arrives.
         database = new Label(bottom,SWT.NONE);
         database.setText("*"); //$NON-NLS-1$
         database.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

	/**
	 * Hands the target element of the selected match to the owner; does nothing when no tab is
	 * selected or on the placeholder tab. acceptPureText below follows the same path with a
	 * different owner method.
	 */
	public void acceptAltTrans() {
		CTabItem selected = folder.getSelection();
		if ( selected != null ) {
	        Element match = (Element) selected.getData();
	        if ( match != null ) {
	        	owner.acceptAltTrans( match.getChild("target") );
	        }
	    }	
	}
	
	public void acceptPureText() {
		CTabItem selected = folder.getSelection();
		if ( selected != null ) {
	        Element match = (Element) selected.getData();
	        if ( match != null ) {
	        	owner.acceptPureText( match.getChild("target") );
	        }
	    }
	}

	/**
	 * Replaces all tabs with one per usable match and selects the first. The folder and label are
	 * hidden while old tabs are disposed and new ones built, then shown again at the end.
	 */
	public void displayMatches( List<Element> children,
									Hashtable<Integer,String> sourceTags,
									String  srcText ) {
        folder.setVisible(false);
        database.setVisible(false);
        sourceText = srcText;
        matches = children;
        tags = sourceTags;
        // Each tab's control is disposed explicitly along with its item.
        CTabItem[] items = folder.getItems();
        for ( int i=0 ; i<items.length ; i++ ) {
            if ( items[i].getControl() != null ) {
                items[i].getControl().dispose();
            }
            items[i].dispose();
        }
        database.setText(""); //$NON-NLS-1$
        // Tracks whether the origin label has been set, so it shows the origin of the first shown
        // match, which is the one selected below.
        Boolean updated = Boolean.valueOf(false);
        for ( int i=0 ; i<children.size() ; i++ ) {
            Element match = (Element) children.get(i);
            // A match is shown only when it has a source and a non-blank target and its tool
            // attribute is not "TT".
            if ( match.getChild("source") != null && match.getChild("target") != null && !match.getChild("target").getText().trim().equals("") //$NON-NLS-1$ //$NON-NLS-2$
            		&& !match.getAttributeValue("tool", "").equals("TT") ) { //$NON-NLS-1$ //$NON-NLS-2$
                CTabItem item = new CTabItem(folder,SWT.NULL);
                // Tab title is the match-quality attribute plus "%", for example "87%", or "**%"
                // when the attribute is absent.
                item.setText(match.getAttributeValue(
                	"match-quality","**")+"%");	 //$NON-NLS-1$ //$NON-NLS-2$
                item.setData(match);
                if ( !updated.booleanValue() ) {
                    database.setText( match.getAttributeValue(
                    	"origin",Messages.getString("MatchesPanel.51")) ); //$NON-NLS-1$ //$NON-NLS-2$
                    updated = Boolean.valueOf(true);
                }
                
                // Each tab's control is a vertical sash holding the source pane above the target
                // pane, in creation order.
                SashForm stylesHolder = new SashForm( folder, SWT.VERTICAL );
                GridLayout stylesLayout = new GridLayout();
                stylesLayout.horizontalSpacing = 0;
                stylesLayout.verticalSpacing = 0;
                stylesLayout.marginWidth = 0;
                stylesLayout.marginHeight = 0;
                stylesHolder.setLayout(stylesLayout);
                stylesHolder.setLayoutData( new GridData( 
                		GridData.FILL, GridData.FILL, true, true ) );
                
                StyledText source = null;
                // Right-to-left languages get right-to-left panes, judged for each pane from its
                // own xml:lang.
                if (TextUtil.isBiDiLanguage(match.getChild("source").getAttributeValue("xml:lang"))) {
                	source = new StyledText(stylesHolder, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.RIGHT_TO_LEFT);
                } else {
                    source = new StyledText(stylesHolder,SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
                }
                source.setLayoutData(new GridData(GridData.FILL_BOTH));
                source.setFont(font);
                // Both tag counters are reset before the source is parsed, so unplaced tags in
                // this text start again at 1.
                wrongTag = 1;
                usedTags = null;
                usedTags = new Hashtable<Integer,String>();
                Element e = match.getChild("source");  //$NON-NLS-1$
                // DifferenceTagger compares the segment source with the parsed match source. The Y
                // side is drawn in this tab's source pane, and the X side is kept on the tab as
                // "sourceText" for the translation panel. If tagging throws, the plain segment
                // source is kept instead.
                DifferenceTagger tagger = new DifferenceTagger( sourceText, parseElement((Element) e) );
                try {
                    TranslationPanel.display(source,tagger.getYDifferences());
                    item.setData("sourceText",tagger.getXDifferences());  //$NON-NLS-1$
                } catch (Exception ex) {
                    item.setData("sourceText",sourceText);  //$NON-NLS-1$
                }
                
                StyledText target = null;
                if (TextUtil.isBiDiLanguage(match.getChild("target").getAttributeValue("xml:lang"))) {
                	target = new StyledText(stylesHolder, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.RIGHT_TO_LEFT);
                } else {
                    target = new StyledText(stylesHolder,SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
                }
                target.setLayoutData(new GridData(GridData.FILL_BOTH));
                target.setFont(font);
                // Reset again so the target claims tags from the full table, independent of what
                // the source claimed.
                wrongTag = 1;
                usedTags = null;
                usedTags = new Hashtable<Integer,String>();
                TranslationPanel.display(target,parseElement(match.getChild("target")));	 //$NON-NLS-1$
                
                try {
					// Background follows quality bands: 100 and above, 90 to below 100, 80 to
					// below 90, 70 to below 80, and lower. For example "85" gives match80. A
					// missing attribute reads as "0" and gives lowMatch; a non-numeric value
					// throws and leaves the default background.
					float f = Float.parseFloat( match.getAttributeValue("match-quality","0") );  //$NON-NLS-1$ //$NON-NLS-2$
					if ( f >= 100 ) {
						source.setBackground(Swordfish.match100);
						target.setBackground(Swordfish.match100);
					} else if ( f >= 90 && f < 100 ) {
						source.setBackground(Swordfish.match90);
						target.setBackground(Swordfish.match90);
					} else if ( f >= 80 && f < 90 ) {
						source.setBackground(Swordfish.match80);
						target.setBackground(Swordfish.match80);
					} else if ( f >= 70 && f < 80 ) {
						source.setBackground(Swordfish.match70);
						target.setBackground(Swordfish.match70);
					} else {
						source.setBackground(Swordfish.lowMatch);
						target.setBackground(Swordfish.lowMatch);
					}
				} catch (Exception e1) {
					// ignore error
				}
                
                item.setControl( stylesHolder );
            }
        }
        // CTabFolder.setSelection sends no selection event, so the listener's work for the first
        // tab is repeated here.
        if ( folder.getItemCount() > 0 ) {
            folder.setSelection(folder.getItem(0));
            accept.setEnabled(true);
            acceptText.setEnabled(true);
            flag.setEnabled(true);
            String markedText = (String) folder.getSelection().getData("sourceText");  //$NON-NLS-1$
            owner.tpanel.setSource(markedText);
            if ( propWindow != null ) {
                if ( propWindow.isVisible() ) {
                    // Tab 0 is a real match here, because the placeholder was disposed with the
                    // other old tabs.
                    Element match = (Element) folder.getItem(0).getData();
                    Element group = match.getChild("prop-group"); //$NON-NLS-1$
                    if ( group != null ) {
                        propWindow.displayProperties( 
                        		group.getChildren( "prop" ), match.getPI() );  //$NON-NLS-1$
                    } else {
                        propWindow.displayProperties( new Vector<Element>(), match.getPI() );
                    }
                }
            }
        } else {
            // With no usable match, accept and flag are disabled and the translation panel gets
            // the unmarked source.
            accept.setEnabled(false);
            acceptText.setEnabled(false);
            flag.setEnabled(false);
            owner.tpanel.setSource(sourceText);
            if ( propWindow != null ) {
                if ( propWindow.isVisible() ) {
                    propWindow.displayProperties( new Vector<Element>(), new Vector<PI>() );
                }
            }
        }
        folder.setVisible(true);
        database.setVisible(true);
        display.update();
    }

    /**
     * Moves to the next tab, wrapping from last to first (with 3 tabs, index 2 goes to 0), then
     * performs the selection updates itself because setSelection fires no event. With one tab or
     * none it does nothing.
     */
    public void showNext() {
        int count = folder.getItemCount();
        if ( count > 1 ) {
            int i = folder.getSelectionIndex();
            if ( i < count-1 ) {
                folder.setSelection(i+1);
            } else {
                folder.setSelection(0);
            }
            CTabItem selected = folder.getSelection();
            if ( selected != null ) {
                Element match = (Element) selected.getData();
                if ( match != null ) {
                    database.setText( match.getAttributeValue(
                    	"origin",Messages.getString("MatchesPanel.58")) ); //$NON-NLS-1$ //$NON-NLS-2$
                    owner.tpanel.setSource((String) selected.getData("sourceText"));  //$NON-NLS-1$
                    layout();
                    if ( propWindow != null ) {
                    	if ( propWindow.isVisible() ) {
	                        Element group = match.getChild("prop-group"); //$NON-NLS-1$
	                        if ( group != null ) {
	                        	propWindow.displayProperties( 
	                        			group.getChildren( "prop" ), match.getPI() );  //$NON-NLS-1$
	                        } else {
	                        	propWindow.displayProperties( new Vector<Element>(), match.getPI() );
	                        }
                    	}
                    }
                }
            }
       }
    }

    /**
     * Mirror of showNext: index 0 wraps to count-1, for example 0 to 2 with 3 tabs.
     */
    public void showPrevious() {
        int count = folder.getItemCount();
        if ( count > 1 ) {
            int i = folder.getSelectionIndex();
            if ( i > 0 ) {
                folder.setSelection(i-1);
            } else {
                folder.setSelection(count-1);
            }
            CTabItem selected = folder.getSelection();
            if ( selected != null ) {
                Element match = (Element) selected.getData();
                if ( match != null ) {
                    database.setText( match.getAttributeValue(
                    	"origin",Messages.getString("MatchesPanel.61")) ); //$NON-NLS-1$ //$NON-NLS-2$
                    owner.tpanel.setSource((String) selected.getData("sourceText"));  //$NON-NLS-1$
                    layout();
                    if ( propWindow != null ) {
                    	if ( propWindow.isVisible() ) {
	                        Element group = match.getChild("prop-group"); //$NON-NLS-1$
	                        if ( group != null ) {
	                        	propWindow.displayProperties( 
	                        			group.getChildren( "prop" ), match.getPI() );  //$NON-NLS-1$
	                        } else {
	                        	propWindow.displayProperties( new Vector<Element>(), match.getPI() );
	                        }
                    	}
                    }
                }
            }
        }
    }


	/**
	 * Enables or disables both accept tool items together; flag is left as it is.
	 */
	public void setAccept(boolean value) {
		accept.setEnabled(value);
		acceptText.setEnabled(value);
	}
    
	/**
	 * Running number for tags that getTag cannot place; reset to 1 before each source and target
	 * is parsed, so unplaced tags count 1, 2, 3 within one text.
	 */
	private int wrongTag;
    
    /**
     * Parse a segment element to generate a string representation of its
     * contents
     */
    private String parseElement( Element e ) {
        // Walks the element tree, copying text and turning inline markup into markers. A tag found
        // in the segment table becomes OTAG+number+CTAG; one not found becomes
        // OTAG1+wrongTag+CTAG1. The top element passed in (source or target) adds no marker of its
        // own, only its text and children. A null element yields an empty string.
        String result = ""; //$NON-NLS-1$
        if ( e == null ) {
            return result;
        }
        List<XMLNode> content = e.getContent();
        // g, sub and mrk wrap content, so with content they are looked up as separate opening and
        // closing tags, and without content as one self-closing tag.
        if( e.getName().equals("g") || e.getName().equals("sub") || e.getName().equals("mrk")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // The lookup text is rebuilt from the name and each attribute's toString, so it must
            // equal the table entry exactly, attribute order included.
            String tagText = "<"+e.getName(); //$NON-NLS-1$
            List<Attribute> attrs = e.getAttributes();
            Iterator<Attribute> it = attrs.iterator();
            while ( it.hasNext() ) {
                Attribute attr = it.next();
                tagText = tagText + " "+attr.toString(); //$NON-NLS-1$
            }
            if ( content.size() != 0 ) {
                tagText = tagText+">"; //$NON-NLS-1$
                int tag = getTag(tagText);
                if ( tag != 0 ) {
                    result = result + Constants.OTAG+tag+Constants.CTAG;
                } else {
                    result = result+ Constants.OTAG1+(wrongTag++)+Constants.CTAG1;
                }
                // Only text (6) and element (1) nodes are copied; other node types are dropped.
                for ( int i=0 ; i<content.size() ; i++ ) {
                    XMLNode n = (XMLNode) content.get(i);
                    switch ( n.getNodeType() ) {
                        case 6: // text node
                            result = result + ((TextNode) n).getText();
                            break;
                        case 1: // element node
                            result = result + parseElement((Element)n);
                            break;
                    }
                }
                // The closing tag is claimed after the children have claimed theirs.
                tag = getTag("</"+e.getName()+">"); //$NON-NLS-1$ //$NON-NLS-2$
                if ( tag != 0 ) {
                    result = result + Constants.OTAG+tag+Constants.CTAG;
                } else {
                    result = result+ Constants.OTAG1+(wrongTag++)+Constants.CTAG1;
                }
            } else {
                tagText = tagText+"/>"; //$NON-NLS-1$
                int tag = getTag(tagText);
                if ( tag != 0 ) {
                    result = result + Constants.OTAG+tag+Constants.CTAG;
                } else {
                    result = result+ Constants.OTAG1+(wrongTag++)+Constants.CTAG1;
                }
            }
        } else  if( e.getName().equals("x") || e.getName().equals("bx") || e.getName().equals("ex")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Empty placeholder elements are looked up by their whole serialized form.
            int tag = getTag(e.toString());
            if ( tag != 0 ) {
                result = result + Constants.OTAG+tag+Constants.CTAG;
            } else {
                result = result+ Constants.OTAG1+(wrongTag++)+Constants.CTAG1;
            }
        } else {
            if ( e.getName().equals("ph")	//$NON-NLS-1$
                      || e.getName().equals("bpt") //$NON-NLS-1$
                      || e.getName().equals("ept") //$NON-NLS-1$
                      || e.getName().equals("it") ) { //$NON-NLS-1$
                List<Element> subs = e.getChildren("sub"); //$NON-NLS-1$
                // With no sub elements, the whole native-code element is one tag. With sub
                // elements, only the child elements are walked.
                if (   subs.size() == 0 ) {
                    // no sub-flows: the whole element is a single tag
                    int tag = getTag(e.toString());
                    if ( tag != 0 ) {
                        result = result + Constants.OTAG+tag+Constants.CTAG;
                    } else {
                        result = result+ Constants.OTAG1+(wrongTag++)+Constants.CTAG1;
                    }
                    return result;
                } else {
                   // Text directly inside the native-code element is skipped; only child elements
                   // are parsed, and each sub adds its own markers through the g/sub/mrk branch.
                   for ( int i=0 ; i<content.size() ; i++ ) {
                       XMLNode n = (XMLNode) content.get(i);
                       switch ( n.getNodeType() ) {
                           case 1: // element node
                               result = result + parseElement((Element)n);
                               break;
                       }
                   }
                   return result;
                }
            }
            // Any other element, including the top source or target, contributes only its text and
            // parsed children.
            for ( int i=0 ; i<content.size() ; i++ ) {
                XMLNode n = (XMLNode) content.get(i);
                switch ( n.getNodeType() ) {
                    case 6: // text node
                        result = result + ((TextNode) n).getText();
                        break;
                    case 1: // element node
                        result = result + parseElement((Element)n);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Get the position of the reference to an element
     */
    private int getTag( String text ) {
        // Returns the first key whose tag text equals text and is not yet in usedTags, and records
        // it as used; 0 means no free entry. For example, with keys 3 and 4 both mapped to "<x/>",
        // two such tags get 3 and 4 in Hashtable enumeration order and a third gets 0. usedTags
        // must be non-null whenever tags is set, which displayMatches ensures before each parse.
        if ( tags != null ) {
            Enumeration<Integer> keys = tags.keys();
            while ( keys.hasMoreElements() ) {
                Integer key = (Integer) keys.nextElement();
                if ( text.equals( (String) tags.get(key)) ) {
                    // found it
                    if ( !usedTags.containsKey(key) ) {
                        // tag not used before
                        usedTags.put(key, ""); //$NON-NLS-1$
                        return key.intValue();
                    }
                }
            }
        }
        return 0;
    }

	/**
	 * Keeps the font for the text panes and rebuilds the view with it. A shown match list is
	 * re-rendered through displayMatches with the previous tab index restored; otherwise the
	 * placeholder tab is recreated. The font is not applied to this composite itself.
	 */
	public void setFont(Font aFont) {
		font = aFont;
		if ( matches != null ) {
			int current = folder.getSelectionIndex();
			displayMatches( matches, tags, sourceText );
			folder.setSelection(current);
		} else {
			// was showing the initial item
		    if ( folder.getItemCount() > 0 ) {
		    	// Only the items are disposed here; createInitialItem then builds a fresh
		    	// placeholder that uses the new font.
		    	CTabItem[] items = folder.getItems();
		        for ( int i=0 ; i<items.length ; i++ ) {
		            items[i].dispose();
		        }
		    	createInitialItem();
		    	folder.setSelection(0);
		        owner.tpanel.setSource(sourceText);
		        return;
		        
		    }
		}
	}

	/**
	 * Adds an empty "100%" tab with source and target panes split evenly. It carries no match
	 * data, so the accept methods, flagItem, the step methods and the selection listener all skip
	 * it. font is still null when the constructor calls this, which leaves the default font.
	 */
	private void createInitialItem() {
		CTabItem item = new CTabItem(folder,SWT.NULL);
        item.setText("100%");	 //$NON-NLS-1$

        SashForm stylesHolder = new SashForm( folder, SWT.VERTICAL );
        GridLayout stylesLayout = new GridLayout();
        stylesLayout.horizontalSpacing = 0;
        stylesLayout.verticalSpacing = 0;
        stylesLayout.marginWidth = 0;
        stylesLayout.marginHeight = 0;
        stylesHolder.setLayout(stylesLayout);
        stylesHolder.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        StyledText source = new StyledText(stylesHolder,SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        source.setLayoutData(new GridData(GridData.FILL_BOTH));
        source.setFont(font);
        StyledText target = new StyledText(stylesHolder,SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        target.setLayoutData(new GridData(GridData.FILL_BOTH));
        target.setFont(font);
        
        stylesHolder.setWeights(new int [] {50 ,50});
        item.setControl( stylesHolder );
        
        display.update();
	}

	/**
	 * Marks the selected match's translation unit as flagged in the memory named by its origin
	 * attribute. A match with origin "autoFuzzy" only gets a warning. An empty origin, a missing
	 * "id" processing instruction or a database that SwordfishTM.exists rejects makes it return
	 * with no message.
	 */
	public void flagItem() {
		CTabItem selected = folder.getSelection();
		if ( selected != null ) {
	        Element match = (Element) selected.getData();
	        if ( match != null ) {
	            String db = match.getAttributeValue("origin",""); //$NON-NLS-1$ //$NON-NLS-2$
	            if (db.equals("autoFuzzy")) { //$NON-NLS-1$
	                MessageBox box = new MessageBox(getShell(),SWT.ICON_WARNING | SWT.OK);
	                box.setMessage(Messages.getString("MatchesPanel.1")); //$NON-NLS-1$
		            box.open();
	                return;
	            }
	            if ( !db.equals("") ) { //$NON-NLS-1$
	                List<PI> pis = match.getPI("id"); //$NON-NLS-1$
	                if ( pis.size() > 0 ) {
	                    // The data of the first id processing instruction is the unit id passed to
	                    // flag.
	                    String tuid = ((PI) pis.get(0)).getData();
	                    try {
	                        if ( SwordfishTM.exists(db) ) {
	                            SwordfishTM tm = new SwordfishTM( db, 0 );
	                            try {
	                            Vector<String> result = tm.flag(tuid);
	                            // A first result element of "0" means success; otherwise the
	                            // second element, if non-null, becomes the warning text.
	                            if ( "0".equals( (String) result.get(0) ) ) { //$NON-NLS-1$
	                                MessageBox box = new MessageBox(getShell(),SWT.ICON_INFORMATION | SWT.OK);
	                                box.setMessage(Messages.getString("MatchesPanel.5")); //$NON-NLS-1$
	                                box.open();
	                            } else {
	                                MessageBox box = new MessageBox(getShell(),SWT.ICON_WARNING | SWT.OK);
	                                if (result.get(1) != null) {
	                                    box.setMessage((String) result.get(1));
	                                } else {
	                                    box.setMessage(Messages.getString("MatchesPanel.4")); //$NON-NLS-1$
	                                }
	                                box.open();
	                            }
	                            } finally {
	                                // Closed in finally, so close runs even when flag or a message
	                                // box throws.
	                                tm.close();
	                            }
	                        }
	                    } catch (Exception e) {
	                        MessageBox box = new MessageBox(getShell(),SWT.ICON_ERROR | SWT.OK);
	                        if ( e.getMessage() != null ) {
	                            box.setMessage(e.getMessage());
	                        } else {
	                            box.setMessage(Messages.getString("MatchesPanel.3")); //$NON-NLS-1$
	                        }
	                        box.open();
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Removes every tab and its control and clears the origin label, leaving the folder empty with
	 * no placeholder. matches, tags and sourceText are kept, so a later setFont brings the
	 * previous matches back.
	 */
	public void cleanScreen() {
		CTabItem[] items = folder.getItems();
        for ( int i=0 ; i<items.length ; i++ ) {
            if ( items[i].getControl() != null ) {
                items[i].getControl().dispose();
            }
            items[i].dispose();
        }
        database.setText(""); //$NON-NLS-1$
        update();	}
	
    /**
     * Toggles the properties window: it creates one sized to this panel's width when none exists
     * or the old one is hidden, and closes it when visible. A newly opened window is filled from
     * the selected tab, or from tab 0 if none is selected.
     */
    public void showMatchProperties() {
    	if ( propWindow == null ) {
    		propWindow = new MatchProperties(getShell(), getSize().x);
    		propWindow.show();
    	} else {
    		if ( !propWindow.isVisible() ) {
    			propWindow = null;
    			propWindow = new MatchProperties(getShell(), getSize().x);
    			propWindow.show();
    		} else {
    			propWindow.close();
    			propWindow = null;
    		}
    	}
    	// propWindow is null here only when the window was just closed.
    	if ( propWindow != null && folder.getItemCount() > 0 ) {
        	int index = folder.getSelectionIndex(); 
        	if ( index == -1 ) {
        		index = 0;
        	}
	        Element match = (Element) folder.getItem(index).getData();
	        if ( match != null ) {
	            Element group = match.getChild("prop-group"); //$NON-NLS-1$
	            if ( group != null ) {
	                propWindow.displayProperties( group.getChildren( "prop" ), match.getPI() ); //$NON-NLS-1$
	            } else {
	                propWindow.displayProperties( new Vector<Element>(), match.getPI() );
	            }
	        }
    	}
    }

	/**
	 * Reads the collapsible group's state; setExpanded below sets it.
	 */
	public boolean isExpanded() {
		return holder.getExpanded();
	}

	public void setExpanded(boolean b) {
		holder.setExpanded(b);
	}
    
}
