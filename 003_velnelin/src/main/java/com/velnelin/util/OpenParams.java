/*
 * Stores a single parameter string in a file named ".params" inside a given folder and supports
 * writing, reading, deleting and testing it. An empty string is not written, which leaves any
 * existing file unchanged. getOpenParams returns only the first line, or null for an empty file,
 * and throws FileNotFoundException when the file is absent.
 */
package com.velnelin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class OpenParams {

	private static String defaultParamFileName = ".params";
	
	public static void writeOpenParamsFile(String folderFilename,String parameters) throws IOException{
		if(!parameters.equals("")){
			FileWriter fileWriter= new FileWriter(new File(folderFilename, defaultParamFileName));
			fileWriter.write(parameters);
			fileWriter.close();
		}
	}
	
	public static String getOpenParams(String folderFilename) throws IOException{
		FileReader reader = new FileReader(new File(folderFilename, defaultParamFileName));
		BufferedReader bufReader = new BufferedReader(reader);
		String parameter = bufReader.readLine();
		bufReader.close();
		reader.close();
		return parameter;
	}
	
	public static boolean deleteOpenParamsFile(String folderFilename){
		File toDelete = new File(folderFilename, defaultParamFileName);
		return toDelete.delete();
	}
	
	public static boolean existOpenParams(String folderFilename){
		return new File(folderFilename,defaultParamFileName).exists();
	}
}
