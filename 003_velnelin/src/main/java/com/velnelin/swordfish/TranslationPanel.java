package com.velnelin.swordfish;

import com.velnelin.configuration.ColorOptions;
import com.velnelin.util.Preferences;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The editor of the main window: the source of the current unit above its target. Texts carry
 * markers: «n» for a tag of the source and ⌐n¬ for a tag that matches none, both shown on their
 * colours; U+F000…U+F001 around a difference and U+E002…U+E003 around a translated term, both
 * shown as colours with the markers taken out.
 */
public class TranslationPanel extends Composite {

	private StyledText source;
	private StyledText target;

	public TranslationPanel(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		source = new StyledText(sash, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		target = new StyledText(sash, SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		// Restyles after every edit, so markers typed or pasted into the target are coloured too;
		// styleTags scans the whole text each time.
		target.addModifyListener(e -> styleTags(target));
	}

	public void setSource(String text) {
		display(source, text);
	}

	/**
	 * Shows the target for editing; its tag markers stay in the text, in colour.
	 */
	void setTarget(String text) {
		target.setText(text);
	}

	String getTarget() {
		return target.getText();
	}

	StyledText getSourceText() {
		return source;
	}

	StyledText getTargetText() {
		return target;
	}

	void setEditable(boolean editable) {
		target.setEditable(editable);
		// A null background restores the widget's default colour.
		target.setBackground(editable ? null : color("untranslatable", "AB,D9,C6")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setFont(Font font) {
		source.setFont(font);
		target.setFont(font);
	}

	@Override
	public Font getFont() {
		return target.getFont();
	}

	/**
	 * Shows a text with markers in a read-only view.
	 */
	public static void display(StyledText text, String marked) {
		StringBuilder plain = new StringBuilder();
		Vector<StyleRange> ranges = new Vector<>();
		int start = 0;
		for (int i = 0; i < marked.length(); i++) {
			char c = marked.charAt(i);
			// The opening marker is dropped and only records where the coloured span starts in the
			// plain text. Markers don't nest: a second opening marker moves the start.
			if (c == Constants.OTAG2.charAt(0) || c == Constants.QTST.charAt(0)) {
				start = plain.length();
			} else if (c == Constants.CTAG2.charAt(0)) {
				ranges.add(new StyleRange(start, plain.length() - start, color("differenceFG", "FF,00,00"), //$NON-NLS-1$ //$NON-NLS-2$
						color("differenceBG", "F4,F4,9F"))); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (c == Constants.QTEN.charAt(0)) {
				ranges.add(new StyleRange(start, plain.length() - start, color("qtText", "FF,FF,FF"), //$NON-NLS-1$ //$NON-NLS-2$
						color("qtMatch", "00,00,00"))); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				plain.append(c);
			}
		}
		// setText clears earlier styles, so the text is set before any range is applied. The
		// ranges are offsets into the plain text, not into the marked input.
		text.setText(plain.toString());
		for (StyleRange range : ranges) {
			text.setStyleRange(range);
		}
		// Runs after the difference and term ranges so that tag colours replace theirs where they
		// overlap.
		styleTags(text);
	}

	/**
	 * Colours the tag markers of a text.
	 */
	private static void styleTags(StyledText text) {
		String s = text.getText();
		String[][] markers = { { Constants.OTAG, Constants.CTAG, "normalTag", "00,FF,00" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ Constants.OTAG1, Constants.CTAG1, "brokenTag", "FF,00,00" } }; //$NON-NLS-1$ //$NON-NLS-2$
		for (String[] marker : markers) {
			Color colour = color(marker[2], marker[3]);
			int i = s.indexOf(marker[0]);
			while (i != -1) {
				int end = s.indexOf(marker[1], i);
				// An opening marker without a closing one ends the search for that kind; later
				// markers of that kind stay uncoloured.
				if (end == -1) {
					break;
				}
				// Covers the opening marker through the first character of the closing one. For
				// example, "«1»" at offset 4 with its close at 6 gives length 3.
				StyleRange range = new StyleRange(i, end + 1 - i, null, colour);
				range.fontStyle = SWT.BOLD;
				text.setStyleRange(range);
				i = s.indexOf(marker[0], end);
			}
		}
	}

	/**
	 * @return a colour of the preferences group defaultColors
	 */
	static Color color(String key, String defaultValue) {
		RGB rgb = null;
		try {
			rgb = ColorOptions.string2rgb(
					Preferences.getInstance(Constants.preferences).get("defaultColors", key, defaultValue)); //$NON-NLS-1$
		} catch (Exception e) {
			// the default below
		}
		// Must run on the UI thread, where Display.getCurrent() is not null. An unreadable
		// preference falls back to the default string.
		return new Color(Display.getCurrent(), rgb != null ? rgb : ColorOptions.string2rgb(defaultValue));
	}
}
