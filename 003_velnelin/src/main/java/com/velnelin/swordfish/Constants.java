/*
 * Holds application-wide constants: the preferences, catalogue, segmentation-rule and
 * database-list file names, and the single-character markers that other code uses around tags and
 * other special spans.
 */
package com.velnelin.swordfish;

public class Constants {

	public static final String version = "3.0-13"; //$NON-NLS-1$
	public static final String build = "7DC-A-17"; //$NON-NLS-1$
	
	public static final String preferences = "SwordfishIII.xml";	
	public static final String catalogueFile = "catalog/catalog.xml";	
	public static final String segmenterFile = "srx/default.srx"; //$NON-NLS-1$	
	public static final String srxFolder = "srx"; //$NON-NLS-1$
	public static final String CREATIONTOOL = "Swordfish";		//$NON-NLS-1$

	public static final String DATABASELIST = "Databases.xml"; //$NON-NLS-1$
	
	/**
	 * OTAG, CTAG, OTAG1 and CTAG1 are not final, so other code can reassign them at runtime; every
	 * other marker is final.
	 */
	public static String OTAG = "\u00AB"; //$NON-NLS-1$
	public static String CTAG = "\u00BB"; //$NON-NLS-1$
	
	public static String OTAG1 = "\u2310"; //$NON-NLS-1$
	public static String CTAG1 = "\u00AC"; //$NON-NLS-1$
	
	/**
	 * The OTAG2 through QTEN markers are characters from the Unicode Private Use Area, so they
	 * will not clash with ordinary text.
	 */
	public static final String OTAG2 = "\uF000"; //$NON-NLS-1$
	public static final String CTAG2 = "\uF001"; //$NON-NLS-1$
	
	public static final String OTAG3 = "\uF002"; //$NON-NLS-1$
	public static final String CTAG3 = "\uF003"; //$NON-NLS-1$

	public static final String OAPP = "\uE000"; //$NON-NLS-1$
	public static final String CAPP = "\uE001"; //$NON-NLS-1$
	
	public static final String QTST = "\uE002"; //$NON-NLS-1$
	public static final String QTEN = "\uE003"; //$NON-NLS-1$
	
	public static final String licFile = "snddrivr.msa"; //$NON-NLS-1$
}
