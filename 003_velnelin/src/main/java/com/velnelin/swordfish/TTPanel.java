/*
 * A collapsible panel shows alternative translations from the "TT" tool as tabs, one per match,
 * each labelled with its match quality. displayMatches rebuilds the tabs, and parseElement turns
 * each match target into display text with numbered tag markers. getTag does the numbering by
 * comparing each inline code's text with the source tag table, and it tracks per match which
 * source numbers are already taken. The toolbar buttons and the public accept methods send the
 * selected tab's target back to the owner, either with mrk elements flattened or unchanged.
 * showNext and showPrevious cycle the selected tab with wrap-around.
 */
package com.velnelin.swordfish;

import com.velnelin.util.TextUtil;
import com.velnelin.xml.Attribute;
import com.velnelin.xml.Element;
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
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TTPanel extends Composite {

	private ToolItem accept;
	private ToolItem acceptText;
	private CTabFolder folder;
	/**
	 * Keys of source tags already consumed while rendering the current match, so each source tag
	 * number is handed out at most once per match.
	 */
	private Hashtable<Integer, String>usedTags;
	/**
	 * Counter for inline codes with no counterpart in the source table; displayMatches restarts it
	 * at 1 for every match.
	 */
	private int wrongTag;
	private Swordfish owner;
	/**
	 * Source tag table mapping tag number to tag text, set by displayMatches before any
	 * parseElement call, since getTag reads it.
	 */
	private Hashtable<Integer, String>tags;
	private Font font;
	private PGroup holder;
	
	/**
	 * Builds a placeholder "100%" tab with a fixed message and a toolbar whose two buttons call
	 * acceptAltTrans and acceptPureText.
	 */
	public TTPanel(Composite parent, Swordfish _owner) {
		super(parent,SWT.NONE);
		owner = _owner;
		GridLayout panelLayout = new GridLayout(1,true);
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		setLayout(panelLayout);

		holder = new PGroup(this,SWT.SMOOTH);
		holder.setText(Messages.getString("QTPanel.13")); //$NON-NLS-1$
		holder.setLayout(panelLayout);
		holder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Expanding or collapsing the group changes its height, so the owner is asked to lay out
		// its panels again.
		holder.addExpandListener(new ExpandListener(){
			public void itemExpanded(ExpandEvent event) {
				owner.layoutPanels();				
			}
			public void itemCollapsed(ExpandEvent event) {
				owner.layoutPanels();
			}
		});

		folder = new CTabFolder(holder, SWT.BORDER | SWT.TOP);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));

		CTabItem item = new CTabItem(folder,SWT.NONE);
		item.setText("100%"); //$NON-NLS-1$
		StyledText target = new StyledText(folder,SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
		target.setLayoutData(new GridData(GridData.FILL_BOTH));
		target.setText(Messages.getString("QTPanel.19")); //$NON-NLS-1$
		if (font != null) {
			target.setFont(font);
		}
		item.setControl(target);
		
		ToolBar toolBar = new ToolBar(holder,SWT.FLAT);
		toolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		accept = new ToolItem(toolBar,SWT.NONE);
		accept.setImage(new Image(getDisplay(),"images/Normal/accept.png")); //$NON-NLS-1$
		accept.setToolTipText(Messages.getString("QTPanel.20")); //$NON-NLS-1$
		accept.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				acceptAltTrans();
			}
		});
		acceptText = new ToolItem(toolBar, SWT.NONE);
		acceptText.setImage(new Image(getDisplay(),"images/Normal/accepttext.png")); //$NON-NLS-1$
		acceptText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				acceptPureText();
			}
		});
	}

	public void displayMatches(List<Element> children, Hashtable<Integer, String> sourceTags){
		tags = sourceTags;
		CTabItem[] items = folder.getItems();
		// Each tab's control is disposed explicitly before the tab itself, so old StyledText
		// widgets are not left behind inside the folder.
		for (int i=0 ; i<items.length ; i++){
			if (items[i].getControl() != null) {
				items[i].getControl().dispose();
			}
			items[i].dispose();
		}
		for (int i=0 ; i<children.size() ; i++){
			Element match = children.get(i);
			// A match without a tool attribute reads as "" and is skipped, like any other tool
			// value.
			if (match.getAttributeValue("tool", "").equals("TT")){ //$NON-NLS-1$ //$NON-NLS-2$
				CTabItem item = new CTabItem(folder,SWT.NONE);
				// A missing match-quality shows as "**%".
				item.setText(match.getAttributeValue("match-quality", "**")+"%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				item.setData(match);
				StyledText target = null;
				// Text direction follows the target's xml:lang, so right-to-left languages get a
				// right-to-left widget.
				if (TextUtil.isBiDiLanguage(match.getChild("target").getAttributeValue("xml:lang"))) { //$NON-NLS-1$ //$NON-NLS-2$
					target = new StyledText(folder,SWT.V_SCROLL | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY | SWT.RIGHT_TO_LEFT);
				} else {
					target = new StyledText(folder,SWT.V_SCROLL | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
				}
				target.setLayoutData(new GridData(GridData.FILL_BOTH));
				target.setBackground(Swordfish.qtBackgroundValue);
				if (font != null) {
					target.setFont(font);
				}
				// Resetting both per match lets every match use every source tag again and
				// restarts unmatched numbering. For example, two unknown codes in one match show
				// as unmatched 1 and 2, and the next match starts again at 1.
				wrongTag = 1;
				usedTags = null;
				usedTags = new Hashtable<Integer, String>();
				TranslationPanel.display(target,parseElement(match.getChild("target")));
				item.setControl(target);
			}
		}
		// When at least one TT match exists, the first one is shown. Otherwise the folder stays
		// empty.
		if (folder.getItemCount() > 0) {
			folder.setSelection(folder.getItem(0));
		}
		update();
	}

	/**
	 * Wraps around: with 3 tabs, index 2 goes to 0. With 0 or 1 tabs nothing happens.
	 */
	public void showNext() {
		int count = folder.getItemCount();
		if (count >1) {
			int i = folder.getSelectionIndex();
			if (i < count-1) {
				folder.setSelection(i+1);
			} else {
				folder.setSelection(0);
			}
		}
	}

	/**
	 * Wraps backwards: with 3 tabs, index 0 goes to 2.
	 */
	public void showPrevious() {
		int count = folder.getItemCount();
		if (count > 1) {
			int i = folder.getSelectionIndex();
			if (i > 0) {
				folder.setSelection(i-1);
			} else {
				folder.setSelection(count-1);
			}
		}
	}

	public void setAccept(boolean value) {
		accept.setEnabled(value);
		acceptText.setEnabled(value);
	}

	/**
	 * Recursively flattens an element into display text. Inline codes become OTAG/CTAG markers
	 * carrying the matching source tag number, or OTAG1/CTAG1 markers carrying a wrongTag number
	 * when no unused source tag has the same text.
	 */
	private String parseElement(Element e) {
		String result = ""; //$NON-NLS-1$
		List<XMLNode> content = e.getContent();
		if (e.getName().equals("mrk") ) { //$NON-NLS-1$
			if (!e.getAttributeValue("mtype").equals("term")) { //$NON-NLS-1$ //$NON-NLS-2$
				//non term markers are to be treated as inline codes
				String tagText = "<" + e.getName(); //$NON-NLS-1$
				List<Attribute> attrs = e.getAttributes();
				for (Iterator<Attribute> it = attrs.iterator(); it.hasNext();) {
					Attribute a = it.next();
					tagText = tagText + " " + a.toString(); //$NON-NLS-1$
				}
				// An empty marker is rendered as a single self-closing tag, and its children are
				// not walked.
				if (content.size() == 0) {
					tagText = tagText + "/>"; //$NON-NLS-1$
					int number = getTag(tagText);
					if (number != 0) {
						result = result + Constants.OTAG + number + Constants.CTAG;
					} else {
						result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
					}
					return result;
				}
				tagText = tagText + ">";  //$NON-NLS-1$
				int number = getTag(tagText);
				if (number != 0) {
					result = result + Constants.OTAG + number + Constants.CTAG;
				} else {
					result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
				}

				for (int i=0 ; i<content.size() ; i++){
					XMLNode n = content.get(i);
					switch (n.getNodeType()){
						case XMLNode.ELEMENT_NODE :
							result = result + parseElement((Element)n);
							break;
						case XMLNode.TEXT_NODE :
							result = result + ((TextNode)n).getText();
							break;
					}
				}
				// The closing tag is looked up on its own, so opening and closing tags each
				// consume their own source number.
				number = getTag("</" + e.getName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
				if (number != 0) {
					result = result + Constants.OTAG + number + Constants.CTAG;
				} else {
					result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
				}
				return result;
			} else {
				// Term markers are not codes: their text is kept between the two delimiter
				// characters.
				result = result + "\ue002" + e.getText() + "\ue003"; //$NON-NLS-1$ //$NON-NLS-2$
				return result;
			}
		}
		if (e.getName().equals("g") || e.getName().equals("sub") ) { //$NON-NLS-1$ //$NON-NLS-2$
			//This is an g tag, general purpose
			String tagText = "<" + e.getName(); //$NON-NLS-1$
			List<Attribute> attrs = e.getAttributes();
			for (Iterator<Attribute> it = attrs.iterator(); it.hasNext();) {
				Attribute a = it.next();
				tagText = tagText + " " + a.toString(); //$NON-NLS-1$
			}
			// An empty g or sub is looked up as a self-closing tag, such as "<g id=...>" becoming
			// ".../>".
			if (content.size() == 0) {
				// this tag is actually a x
				tagText = tagText + "/>"; //$NON-NLS-1$
				int number = getTag(tagText);
				if (number != 0) {
					result = result + Constants.OTAG + number + Constants.CTAG;
				} else {
					result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
				}
				return result;			
			}
			tagText = tagText + ">";  //$NON-NLS-1$
			int number = getTag(tagText);
			if (number != 0) {
				result = result + Constants.OTAG + number + Constants.CTAG;
			} else {
				result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
			}

			for (int i=0 ; i<content.size() ; i++){
				XMLNode n = content.get(i);
				switch (n.getNodeType()){
					case XMLNode.ELEMENT_NODE :
						result = result + parseElement((Element)n);
						break;
					case XMLNode.TEXT_NODE :
						result = result + ((TextNode)n).getText();
						break;
				}
			}
			number = getTag("</" + e.getName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			if (number != 0) {
				result = result + Constants.OTAG + number + Constants.CTAG;
			} else {
				result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
			}
			return result;			
		}
		if (e.getName().equals("x") || e.getName().equals("bx") || e.getName().equals("ex")) {//$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
			// Standalone codes are compared using the element's full string form, not a rebuilt
			// opening tag.
			int number = getTag(e.toString());
			if (number != 0) {
				result = result + Constants.OTAG + number + Constants.CTAG;
			} else {
				result = result + Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
			}
			return result;
		}
		if (e.getName().equals("ph") || e.getName().equals("bpt") || e.getName().equals("ept") || e.getName().equals("it")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			List<Element> ch = e.getChildren("sub"); //$NON-NLS-1$
			// Without sub children, the whole code becomes one marker.
			if (ch.size() == 0) {
				int number = getTag(e.toString());
				if (number != 0) {
					result = result + Constants.OTAG + number + Constants.CTAG;
				} else {
					result = result +  Constants.OTAG1 + (wrongTag++) + Constants.CTAG1;
				}
				return result;
			} 
			// With sub children, only the child elements are rendered. The code's own text is not
			// added to the output.
			for (int j=0 ; j<content.size() ; j++){
				XMLNode n = content.get(j);
				switch (n.getNodeType()){
					case XMLNode.ELEMENT_NODE :
						result = result + parseElement((Element)n);
						break;
				}
			}
			return result;
		}
		// Any other element, such as target itself, contributes its text and its rendered child
		// elements in document order.
		for (int i=0 ; i<content.size() ; i++){
			XMLNode n = content.get(i);
			switch (n.getNodeType()){
				case XMLNode.ELEMENT_NODE :
					result = result + parseElement((Element)n);
					break;
				case XMLNode.TEXT_NODE :
					result = result + ((TextNode)n).getText();
					break;
			}
		}
		return result;
	}

	/**
	 * Scans the whole table and returns the first unused key whose text equals tagText, marking
	 * that key as used. Returning 0 means "not found". For example, if keys 2 and 4 both hold
	 * "</g>", the first two closing g tags each get one of them and a third gets 0.
	 */
	private int getTag(String tagText) {
		Enumeration<Integer> keys = tags.keys();
		while (keys.hasMoreElements()){
			Integer key = keys.nextElement();
			if (tagText.equals(tags.get(key)) && !usedTags.containsKey(key)){
				usedTags.put(key, ""); //$NON-NLS-1$
				return key.intValue();
			}
		}
		return 0;
	}

	/**
	 * Only the selected tab is refitted at once. The remaining tabs pick up the new font the next
	 * time displayMatches rebuilds them.
	 */
	public void setFont(Font aFont) {
		font = aFont;	
		CTabItem item = folder.getSelection();
		if (item != null) {
			StyledText ctrl = (StyledText)item.getControl();
			ctrl.setFont(font);
		}
	}

	/**
	 * The match's target is cloned into a fresh target element, and removeComments works on that
	 * element before it is passed to the owner.
	 */
	public void acceptAltTrans() {
		CTabItem selected = folder.getSelection();
		if (selected != null) {
			Element match = (Element)selected.getData();
			if (match != null) {
				Element e = new Element("target"); //$NON-NLS-1$
				e.clone(match.getChild("target")); //$NON-NLS-1$
				removeComments(e);
				owner.acceptAltTrans(e);
			}
		}
	}

	/**
	 * Only the top level is changed. Each mrk is replaced by its direct text children, which drops
	 * any elements inside it, while text and other elements are kept. Node types other than text
	 * and element are dropped. For example, "a<mrk>b</mrk>c" becomes the texts "a", "b" and "c".
	 */
	private static Element removeComments(Element e) {
		List<XMLNode> content = e.getContent();
		Vector<XMLNode> newContent = new Vector<XMLNode>();
		for (Iterator<XMLNode> i = content.iterator() ; i.hasNext() ; ) {
			XMLNode n = i.next();
			if (n.getNodeType() == XMLNode.TEXT_NODE) {
				newContent.add(n);
			}
			if (n.getNodeType() == XMLNode.ELEMENT_NODE) {
				Element el = (Element)n;
				if (el.getName().equals("mrk")) { //$NON-NLS-1$
					List<XMLNode> list = el.getContent();
					for (Iterator<XMLNode> j = list.iterator() ; j.hasNext() ;) {
						XMLNode nl = j.next();
						if (nl.getNodeType() == XMLNode.TEXT_NODE) {
							newContent.add(nl);
						}					
					}
				} else {
					newContent.add(n);
				}
			}
		}
		e.setContent(newContent);
		return e;
	}
	
	/**
	 * The target is passed to the owner as it is, and the owner decides how to extract the plain
	 * text.
	 */
	public void acceptPureText() {
		CTabItem selected = folder.getSelection();
		if (selected != null) {
			Element match = (Element)selected.getData();
			if (match != null) {
				owner.acceptPureText(match.getChild("target"));
			}
		}
	}

	/**
	 * Removes every tab, including the placeholder, and leaves the folder empty until the next
	 * displayMatches call.
	 */
	public void cleanScreen() {
		CTabItem[] items = folder.getItems();
		for (int i=0 ; i<items.length ; i++){
			if (items[i].getControl() != null) {
				items[i].getControl().dispose();
			}
			items[i].dispose();
		}
		update();
	}

	public boolean isExpanded() {
		return holder.getExpanded();
	}

	public void setExpanded(boolean b) {
		holder.setExpanded(b);
	}
	
}
