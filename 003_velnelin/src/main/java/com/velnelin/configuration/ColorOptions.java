/*
 * A modal SWT dialog for viewing and editing eighteen named colors, which are kept in the
 * "defaultColors" group of the preferences file. Each color is held as text of three
 * comma-separated hexadecimal components, such as "FF,CC,CC". The constructor builds one grid row
 * per color and then fills every text field from the stored preferences through loadColors. While
 * the dialog is open, each text field keeps a swatch next to it in step through string2rgb, and a
 * picker button writes its choice back through rgb2string. The OK button writes all texts back
 * through saveConfig, and show runs the event loop until the shell is closed.
 */
package com.velnelin.configuration;

import com.velnelin.util.Preferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

/**
 * Extends the SWT Dialog but creates and manages its own Shell. The caller constructs the dialog
 * and then calls show, which blocks until OK or Cancel closes that shell.
 */
public class ColorOptions extends Dialog {

	/**
	 * Modal shell that parents every widget in the dialog, and also each ColorDialog and error box
	 * opened from it. Disposing it is what ends the loop in show.
	 */
	Shell shell;
	/**
	 * Display of the shell. It is used to create the swatch Color objects and to run the event
	 * loop in show.
	 */
	Display display;

	/**
	 * Each color is kept in a pair of fields. The Value field holds the editable hex text, which
	 * is what gets loaded and saved. The Color field is a swatch that only mirrors the last
	 * parsable text through its background.
	 */
	StyledText normalTagColor;
	StyledText normalTagValue;

	StyledText brokenTagValue;
	StyledText brokenTagColor;

	StyledText approvedSegmentValue;
	StyledText approvedSegmentColor;

	StyledText untranslatableValue;
	StyledText untranslatableColor;
	
	StyledText qtBackgroundValue;
	StyledText qtBackgroundColor;

	StyledText qtMatchValue;
	StyledText qtMatchColor;
	
	StyledText qtTextValue;
	StyledText qtTextColor;

	StyledText match100Value;
	StyledText match100Color;

	StyledText match90Value;
	StyledText match90Color;
	
	StyledText match80Value;
	StyledText match80Color;
	
	StyledText match70Value;
	StyledText match70Color;
	
	StyledText lowMatchValue;
	StyledText lowMatchColor;
	
	StyledText whiteSpaceValue;
	StyledText whiteSpaceColor;

	StyledText nbspValue;
	StyledText nbspColor;
	
	StyledText differenceFGValue;
	StyledText differenceFGColor;
	
	StyledText differenceBGValue;
	StyledText differenceBGColor;

	StyledText contextBGColor;
	StyledText contextBGValue;
	
	StyledText contextBG2Color;
	StyledText contextBG2Value;
	
	/**
	 * Builds all eighteen rows and the OK/Cancel bar, then loads the stored values. SAXException
	 * and IOException come from reading the preferences in loadColors.
	 */
	public ColorOptions(Shell parent) throws SAXException, IOException {
		super(parent, 0);
		// The dialog gets its own shell instead of using the one passed to Dialog.
		// APPLICATION_MODAL blocks input to the rest of the application's windows while this shell
		// is open.
		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("ColorOptions.0"));

		display = shell.getDisplay();

		// The outer shell stacks two composites vertically: the grid of color rows on top and the
		// button bar below.
		shell.setLayout(new GridLayout());
		Composite top = new Composite(shell, 0);
		// Four columns: label, hex text, swatch and picker button. Every row below adds exactly
		// these four children in this order, so a row that adds fewer or more would shift every
		// later row out of its columns.
		top.setLayout(new GridLayout(4, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label normalTag = new Label(top, 0);
		normalTag.setText(Messages.getString("ColorOptions.1"));

		// Editable hex text for this color. Its content is exactly what saveConfig stores under
		// the key "normalTag".
		normalTagValue = new StyledText(top, 2048);
		// Fires on every change, including typing, the setText calls in loadColors and the result
		// of the picker. When string2rgb returns null, for example for a half-typed "FF,0", the
		// swatch keeps its previous color instead of being cleared.
		normalTagValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(normalTagValue.getText());
				if (color != null) {
					normalTagColor.setBackground(new Color(display, color));
				}
			}
		});
		normalTagValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The swatch is created after the listener above is registered but before any text is set.
		// The listener first fires during loadColors, when this field already exists.
		normalTagColor = new StyledText(top, 2056);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		// Only this first swatch gets a width hint. The other swatches share its grid column.
		textData.widthHint = 40;
		normalTagColor.setLayoutData(textData);

		Button normalButton = new Button(top, SWT.PUSH);
		normalButton.setText(Messages.getString("ColorOptions.2")); //$NON-NLS-1$
		// Opens the system color picker, starting from the current text when that text parses.
		// When the user confirms, the swatch and the text are both updated.
		normalButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				// If the text does not parse, the picker opens with its own default color instead.
				RGB color = string2rgb(normalTagValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				// Blocks until the picker closes. It returns null when the user cancels, and in
				// that case the row is left unchanged.
				RGB rgb = cd.open();
				if (rgb != null) {
					normalTagColor.setBackground(new Color(display, rgb));
					// rgb2string gives unpadded hex, so RGB(0,255,0) becomes "0,FF,0". This
					// setText fires the modify listener again, and that listener parses the text
					// back to the same color.
					normalTagValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// Row for key "brokenTag", with the default "FF,00,00" from loadColors. It is wired like
		// the first row: the text drives the swatch and the button opens the picker.
		Label brokenTag = new Label(top, 0);
		brokenTag.setText(Messages.getString("ColorOptions.3"));

		brokenTagValue = new StyledText(top, 2048);
		brokenTagValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(brokenTagValue.getText());
				if (color != null) {
					brokenTagColor.setBackground(new Color(display, color));
				}
			}
		});
		brokenTagValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		brokenTagColor = new StyledText(top, 2056);
		brokenTagColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button brokenButton = new Button(top, SWT.PUSH);
		brokenButton.setText(Messages.getString("ColorOptions.4")); //$NON-NLS-1$
		brokenButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {

				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(brokenTagValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					brokenTagColor.setBackground(new Color(display, rgb));
					brokenTagValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// Row for key "approvedSegment", with the default "FF,CC,CC". Its wiring is the same as
		// the rows above.
		Label approvedSegment = new Label(top, 0);
		approvedSegment.setText(Messages.getString("ColorOptions.5"));

		approvedSegmentValue = new StyledText(top, 2048);
		approvedSegmentValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(approvedSegmentValue.getText());
				if (color != null) {
					approvedSegmentColor.setBackground(new Color(display, color));
				}
			}
		});
		approvedSegment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		approvedSegmentColor = new StyledText(top, 2056);
		approvedSegmentColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button approvedButton = new Button(top, SWT.PUSH);
		approvedButton.setText(Messages.getString("ColorOptions.6")); //$NON-NLS-1$
		approvedButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {

				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(approvedSegmentValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					approvedSegmentColor.setBackground(new Color(display, rgb));
					approvedSegmentValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// Row for key "untranslatable", with the default "AB,D9,C6".
		Label untranslatable = new Label(top, 0);
		untranslatable.setText(Messages.getString("ColorOptions.26"));

		untranslatableValue = new StyledText(top, 2048);
		untranslatableValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(untranslatableValue.getText());
				if (color != null) {
					untranslatableColor.setBackground(new Color(display, color));
				}
			}
		});
		untranslatable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		untranslatableColor = new StyledText(top, 2056);
		untranslatableColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button untranslatableButton = new Button(top, SWT.PUSH);
		untranslatableButton.setText(Messages.getString("ColorOptions.6")); //$NON-NLS-1$
		untranslatableButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {

				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(untranslatableValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					untranslatableColor.setBackground(new Color(display, rgb));
					untranslatableValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "qtBackground", with the default "FF,FF,CC". This row and the next two cover
		// the qt colors for background, match and text.
		Label qtBackground = new Label(top, 0);
		qtBackground.setText(Messages.getString("ColorOptions.7"));
		
		qtBackgroundValue = new StyledText(top, 2048);
		qtBackgroundValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(qtBackgroundValue.getText());
				if (color != null) {
					qtBackgroundColor.setBackground(new Color(display, color));
				}
			}
		});
		qtBackgroundValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		qtBackgroundColor = new StyledText(top, 2056);
		qtBackgroundColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button qtBackgroundButton = new Button(top, SWT.PUSH);
		qtBackgroundButton.setText(Messages.getString("ColorOptions.8")); //$NON-NLS-1$
		qtBackgroundButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(qtBackgroundValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					qtBackgroundColor.setBackground(new Color(display, rgb));
					qtBackgroundValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "qtMatch", with the default "00,00,00".
		Label qtMatch = new Label(top, 0);
		qtMatch.setText(Messages.getString("ColorOptions.9"));
		
		qtMatchValue = new StyledText(top, 2048);
		qtMatchValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(qtMatchValue.getText());
				if (color != null) {
					qtMatchColor.setBackground(new Color(display, color));
				}
			}
		});
		qtMatchValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		qtMatchColor = new StyledText(top, 2056);
		qtMatchColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button qtMatchButton = new Button(top, SWT.PUSH);
		qtMatchButton.setText(Messages.getString("ColorOptions.10")); //$NON-NLS-1$
		qtMatchButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(qtMatchValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					qtMatchColor.setBackground(new Color(display, rgb));
					qtMatchValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "qtText", with the default "FF,FF,FF".
		Label qtText = new Label(top, 0);
		qtText.setText(Messages.getString("ColorOptions.11"));
		
		qtTextValue = new StyledText(top, 2048);
		qtTextValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(qtTextValue.getText());
				if (color != null) {
					qtTextColor.setBackground(new Color(display, color));
				}
			}
		});
		qtTextValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		qtTextColor = new StyledText(top, 2056);
		qtTextColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button qtTextButton = new Button(top, SWT.PUSH);
		qtTextButton.setText(Messages.getString("ColorOptions.12")); //$NON-NLS-1$
		qtTextButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(qtTextValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					qtTextColor.setBackground(new Color(display, rgb));
					qtTextValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// The first of five match rows, in the order 100, 90, 80, 70 and low. This row uses key
		// "match100", with the default "25,A8,CC", which string2rgb reads as RGB(37,168,204).
		Label match100 = new Label(top, 0);
		match100.setText(Messages.getString("ColorOptions.13"));
		
		match100Value = new StyledText(top, 2048);
		match100Value.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(match100Value.getText());
				if (color != null) {
					match100Color.setBackground(new Color(display, color));
				}
			}
		});
		match100Value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		match100Color = new StyledText(top, 2056);
		match100Color.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button match100Button = new Button(top, SWT.PUSH);
		match100Button.setText(Messages.getString("ColorOptions.14")); //$NON-NLS-1$
		match100Button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(match100Value.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					match100Color.setBackground(new Color(display, rgb));
					match100Value.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "match90", with the default "4F,B9,D6".
		Label match90 = new Label(top, 0);
		match90.setText(Messages.getString("ColorOptions.15"));
		
		match90Value = new StyledText(top, 2048);
		match90Value.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(match90Value.getText());
				if (color != null) {
					match90Color.setBackground(new Color(display, color));
				}
			}
		});
		match90Value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		match90Color = new StyledText(top, 2056);
		match90Color.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button match90Button = new Button(top, SWT.PUSH);
		match90Button.setText(Messages.getString("ColorOptions.16")); //$NON-NLS-1$
		match90Button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(match90Value.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					match90Color.setBackground(new Color(display, rgb));
					match90Value.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "match80", with the default "72,C7,DE".
		Label match80 = new Label(top, 0);
		match80.setText(Messages.getString("ColorOptions.17"));
		
		match80Value = new StyledText(top, 2048);
		match80Value.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(match80Value.getText());
				if (color != null) {
					match80Color.setBackground(new Color(display, color));
				}
			}
		});
		match80Value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		match80Color = new StyledText(top, 2056);
		match80Color.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button match80Button = new Button(top, SWT.PUSH);
		match80Button.setText(Messages.getString("ColorOptions.18")); //$NON-NLS-1$
		match80Button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(match80Value.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					match80Color.setBackground(new Color(display, rgb));
					match80Value.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "match70", with the default "9B,D7,E7".
		Label match70 = new Label(top, 0);
		match70.setText(Messages.getString("ColorOptions.19"));
		
		match70Value = new StyledText(top, 2048);
		match70Value.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(match70Value.getText());
				if (color != null) {
					match70Color.setBackground(new Color(display, color));
				}
			}
		});
		match70Value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		match70Color = new StyledText(top, 2056);
		match70Color.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button match70Button = new Button(top, SWT.PUSH);
		match70Button.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		match70Button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(match70Value.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					match70Color.setBackground(new Color(display, rgb));
					match70Value.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "lowMatch", with the default "C6,F0,FB".
		Label lowMatch = new Label(top, 0);
		lowMatch.setText(Messages.getString("ColorOptions.27"));
		
		lowMatchValue = new StyledText(top, 2048);
		lowMatchValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(lowMatchValue.getText());
				if (color != null) {
					lowMatchColor.setBackground(new Color(display, color));
				}
			}
		});
		lowMatchValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lowMatchColor = new StyledText(top, 2056);
		lowMatchColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button lowMatchButton = new Button(top, SWT.PUSH);
		lowMatchButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		lowMatchButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(lowMatchValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					lowMatchColor.setBackground(new Color(display, rgb));
					lowMatchValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "differenceFG", with the default "FF,00,00". The rows are placed in a
		// different order from the field declarations, so the grid order is set only by the order
		// of these blocks.
		Label differenceFGLabel = new Label(top, 0);
		differenceFGLabel.setText(Messages.getString("ColorOptions.23"));
	
		differenceFGValue = new StyledText(top, 2048);
		differenceFGValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(differenceFGValue.getText());
				if (color != null) {
					differenceFGColor.setBackground(new Color(display, color));
				}
			}
		});
		differenceFGValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		differenceFGColor = new StyledText(top, 2056);
		differenceFGColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button differenceFGButton = new Button(top, SWT.PUSH);
		differenceFGButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		differenceFGButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(differenceFGValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					differenceFGColor.setBackground(new Color(display, rgb));
					differenceFGValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});
		
		// Row for key "differenceBG", with the default "F4,F4,9F".
		Label differenceBGLabel = new Label(top, 0);
		differenceBGLabel.setText(Messages.getString("ColorOptions.24"));
		
		differenceBGValue = new StyledText(top, 2048);
		differenceBGValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(differenceBGValue.getText());
				if (color != null) {
					differenceBGColor.setBackground(new Color(display, color));
				}
			}
		});
		differenceBGValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		differenceBGColor = new StyledText(top, 2056);
		differenceBGColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button differenceBGButton = new Button(top, SWT.PUSH);
		differenceBGButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		differenceBGButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(differenceBGValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					differenceBGColor.setBackground(new Color(display, rgb));
					differenceBGValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});	
		
		// Row for key "whiteSpace", with the default "D1,D1,D1".
		Label whiteSpaceLabel = new Label(top, 0);
		whiteSpaceLabel.setText(Messages.getString("ColorOptions.25"));
	
		whiteSpaceValue = new StyledText(top, 2048);
		whiteSpaceValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(whiteSpaceValue.getText());
				if (color != null) {
					whiteSpaceColor.setBackground(new Color(display, color));
				}
			}
		});
		whiteSpaceValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		whiteSpaceColor = new StyledText(top, 2056);
		whiteSpaceColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button whiteSpaceButton = new Button(top, SWT.PUSH);
		whiteSpaceButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		whiteSpaceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(whiteSpaceValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					whiteSpaceColor.setBackground(new Color(display, rgb));
					whiteSpaceValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});	
		
		// Row for key "nbsp", with the default "DA,AF,EA".
		Label nbspLabel = new Label(top, 0);
		nbspLabel.setText(Messages.getString("ColorOptions.28"));
	
		nbspValue = new StyledText(top, 2048);
		nbspValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(nbspValue.getText());
				if (color != null) {
					nbspColor.setBackground(new Color(display, color));
				}
			}
		});
		nbspValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nbspColor = new StyledText(top, 2056);
		nbspColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button nbspButton = new Button(top, SWT.PUSH);
		nbspButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		nbspButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(nbspValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					nbspColor.setBackground(new Color(display, rgb));
					nbspValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});	
		
		// Row for key "contextBG", with the default "F8,F8,F8".
		Label contextLabel = new Label(top, 0);
		contextLabel.setText(Messages.getString("ColorOptions.29"));
	
		contextBGValue = new StyledText(top, 2048);
		contextBGValue.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(contextBGValue.getText());
				if (color != null) {
					contextBGColor.setBackground(new Color(display, color));
				}
			}
		});
		contextBGValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		contextBGColor = new StyledText(top, 2056);
		contextBGColor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button contextBGButton = new Button(top, SWT.PUSH);
		contextBGButton.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		contextBGButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(contextBGValue.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					contextBGColor.setBackground(new Color(display, rgb));
					contextBGValue.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});	
		
		// Row for key "contextBG2", with the default "E8,E8,E8". It is the last of the eighteen
		// rows.
		Label context2Label = new Label(top, 0);
		context2Label.setText(Messages.getString("ColorOptions.30"));
	
		contextBG2Value = new StyledText(top, 2048);
		contextBG2Value.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				RGB color = string2rgb(contextBG2Value.getText());
				if (color != null) {
					contextBG2Color.setBackground(new Color(display, color));
				}
			}
		});
		contextBG2Value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		contextBG2Color = new StyledText(top, 2056);
		contextBG2Color.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button contextBG2Button = new Button(top, SWT.PUSH);
		contextBG2Button.setText(Messages.getString("ColorOptions.20")); //$NON-NLS-1$
		contextBG2Button.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(shell);
				RGB color = string2rgb(contextBG2Value.getText());
				if (color != null) {
					cd.setRGB(color);
				}
				RGB rgb = cd.open();
				if (rgb != null) {
					contextBG2Color.setBackground(new Color(display, rgb));
					contextBG2Value.setText(rgb2string(rgb));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});	
		
		// Button bar with two equal-width columns, one for OK and one for Cancel.
		Composite bottom = new Composite(shell, 2048);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.setText(Messages.getString("ColorOptions.21")); //$NON-NLS-1$
		// OK saves the texts and closes the shell. If saving throws, the exception message is
		// shown in an error box first, and the shell still closes afterwards, so the edits are not
		// kept in the dialog.
		okButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					saveConfig();
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					box.setMessage(e.getMessage());
					box.open();
				}
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// Cancel closes the shell without calling saveConfig, so the stored colors stay as they
		// were when the dialog opened.
		Button cancelButton = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.setText(Messages.getString("ColorOptions.22")); //$NON-NLS-1$
		cancelButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		// Must run after every row exists. Each setText fires a modify listener that sets the
		// background of its swatch field, and that field has to have been created by then.
		loadColors();

		// Packing after the texts are filled lets the fields size to their loaded content.
		shell.pack();

		okButton.setFocus();
		// Makes Enter in the dialog trigger OK.
		shell.setDefaultButton(okButton);
	}

	/**
	 * Fills each hex text field from the "defaultColors" group, falling back to the given default
	 * for any key that is not stored. Through the modify listeners, each parsable value also
	 * colors its swatch.
	 */
	private void loadColors() throws SAXException, IOException {
		// The same preferences file name is used here and in saveConfig, so the dialog reads back
		// what it saved.
		Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
		// Defaults are written as zero-padded hex triples, such as "00,FF,00" for RGB(0,255,0),
		// which is the format string2rgb parses.
		normalTagValue.setText(prefs.get("defaultColors","normalTag","00,FF,00"));
		brokenTagValue.setText(prefs.get("defaultColors","brokenTag","FF,00,00"));
		approvedSegmentValue.setText(prefs.get("defaultColors","approvedSegment","FF,CC,CC"));
		untranslatableValue.setText(prefs.get("defaultColors","untranslatable","AB,D9,C6"));
		qtBackgroundValue.setText(prefs.get("defaultColors","qtBackground","FF,FF,CC"));
		qtMatchValue.setText(prefs.get("defaultColors","qtMatch","00,00,00"));
		qtTextValue.setText(prefs.get("defaultColors","qtText","FF,FF,FF"));
		match100Value.setText(prefs.get("defaultColors","match100","25,A8,CC"));
		match90Value.setText(prefs.get("defaultColors","match90","4F,B9,D6"));
		match80Value.setText(prefs.get("defaultColors","match80","72,C7,DE"));
		match70Value.setText(prefs.get("defaultColors","match70","9B,D7,E7"));
		lowMatchValue.setText(prefs.get("defaultColors","lowMatch","C6,F0,FB"));
		whiteSpaceValue.setText(prefs.get("defaultColors","whiteSpace","D1,D1,D1"));
		nbspValue.setText(prefs.get("defaultColors","nbsp","DA,AF,EA"));
		differenceFGValue.setText(prefs.get("defaultColors","differenceFG","FF,00,00"));
		differenceBGValue.setText(prefs.get("defaultColors","differenceBG","F4,F4,9F"));
		contextBGValue.setText(prefs.get("defaultColors","contextBG","F8,F8,F8"));
		contextBG2Value.setText(prefs.get("defaultColors","contextBG2","E8,E8,E8"));
	}

	/**
	 * Collects the current text of all eighteen fields, keyed by the same names loadColors reads,
	 * and saves them as the "defaultColors" group. Each text is stored exactly as it stands in its
	 * field, without being passed through string2rgb first.
	 */
	void saveConfig() throws UnsupportedEncodingException, IOException, SAXException {
		Hashtable<String,String> table = new Hashtable<String, String>();
		table.put("normalTag",normalTagValue.getText());
		table.put("brokenTag",brokenTagValue.getText());
		table.put("approvedSegment",approvedSegmentValue.getText());
		table.put("untranslatable",untranslatableValue.getText());
		table.put("qtBackground",qtBackgroundValue.getText());
		table.put("qtMatch",qtMatchValue.getText());
		table.put("qtText",qtTextValue.getText());
		table.put("match100",match100Value.getText());
		table.put("match90",match90Value.getText());
		table.put("match80",match80Value.getText());
		table.put("match70",match70Value.getText());
		table.put("lowMatch", lowMatchValue.getText());
		table.put("differenceFG", differenceFGValue.getText());
		table.put("differenceBG", differenceBGValue.getText());
		table.put("whiteSpace", whiteSpaceValue.getText());
		table.put("nbsp", nbspValue.getText());
		table.put("contextBG", contextBGValue.getText());
		table.put("contextBG2", contextBG2Value.getText());
		// Fetches the preferences instance for the same file that loadColors read.
		Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
		prefs.save("defaultColors", table);
	}

	/**
	 * Parses "RR,GG,BB" hexadecimal text into an RGB object, or returns null. For example,
	 * "4F,B9,D6" gives RGB(79,185,214). The method never throws for a malformed string and returns
	 * null instead, and the listeners and picker buttons depend on that null.
	 */
	public static RGB string2rgb(String color) {
		RGB result = null;
		// StringTokenizer skips empty tokens, so "FF,,00,00" still counts as three tokens. "FF,00"
		// has only two tokens and gives null without any parsing.
		StringTokenizer tokenizer = new StringTokenizer(color, "," ); //$NON-NLS-1$
		if (tokenizer.countTokens() == 3) {
			try {
				// parseInt with radix 16 rejects surrounding spaces, so " FF" fails and the whole
				// result becomes null.
				int red = Integer.parseInt(tokenizer.nextToken(), 16);
				int green = Integer.parseInt(tokenizer.nextToken(), 16);
				int blue = Integer.parseInt(tokenizer.nextToken(), 16);
				result = new RGB(red, green, blue);
			} catch (Exception e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Formats a picker result for the text fields as upper-case hex without zero padding. For
	 * example, RGB(5,160,0) gives "5,A0,0", which string2rgb still reads back as the same color.
	 */
	String rgb2string(RGB rgb) {
		String result = Integer.toHexString(rgb.red) + "," + Integer.toHexString(rgb.green) + "," //$NON-NLS-1$ //$NON-NLS-2$
				+ Integer.toHexString(rgb.blue);
		return result.toUpperCase();
	}
	
	/**
	 * A static formatter with a different output shape: lower-case, two-digit components, a
	 * leading "#" and a trailing ";". For example, a color of (5,160,0) gives "#05a000;".
	 */
	public static String rgb2string(Color color) {
		String red = Integer.toHexString(color.getRed());
		// toHexString drops leading zeros, so values below 16 give one digit and are padded here.
		// The other two components are padded the same way.
		if (red.length() == 1) {
			red = "0" + red;
		}
		String green = Integer.toHexString(color.getGreen());
		if (green.length() == 1) {
			green = "0" + green;
		}
		String blue = Integer.toHexString(color.getBlue());
		if (blue.length() == 1) {
			blue = "0" + blue;
		}
		return "#" + red + green + blue + ";";
	}

	/**
	 * Opens the shell and dispatches events until it is disposed, so the call returns only after
	 * OK or Cancel has closed the dialog. Sleeping when no event is pending keeps the loop from
	 * spinning.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
