package pt.teixeira;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileHandler {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Relative path, so it resolves against the process working directory, not the file system
	 * root.
	 */
	private static final String FOLDER_MOUNT = "mnt/";
	
	//------------------------------------------------------------------------------------------
	// RESOURCE (raw) FILE handler
	
	public static class ResourceFile{

		/**
		 * Loads a text resource file and returns its content as a string
		 * @param context
		 * @param resourceDirectory - raw resource id
		 * @return string with the file content, or null on failure
		 */
		public static String readTextFile(Context context, int resourceDirectory){
			// Read text from file
			StringBuilder text = new StringBuilder();

			// Decoded with the platform default charset. readLine strips each terminator and '\n'
			// is appended after every line, including the last. CRLF input therefore comes back
			// with plain '\n'.
			try {
				InputStream inputStream = context.getResources().openRawResource(resourceDirectory);

				InputStreamReader inputreader = new InputStreamReader(inputStream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				
			    while (( line = buffreader.readLine()) != null) {
			        text.append(line);
			        text.append('\n');
			    }
			    buffreader.close();
			} catch (Exception e) {
				return null;
			}

			return text.toString();
		}
		
		public static ArrayList<String> readTextFileLines(Context context, int resourceDirectory){
			// Read text from file
			ArrayList<String> textLines;
			
			try {
				InputStream inputStream = context.getResources().openRawResource(resourceDirectory);

				InputStreamReader inputreader = new InputStreamReader(inputStream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				
				// The list is created inside the try, so any failure returns null and never a
				// partial list. An empty resource gives an empty list.
				textLines = new ArrayList<String>();
				
			    while (( line = buffreader.readLine()) != null) {
			        textLines.add(line);
			    }
			    buffreader.close();
			} catch (Exception e) {
				return null;
			}

			return textLines;
		}
	}
	
	public static class ExternalMemory{
		//------------------------------------------------------------------------------------------
				// EXTERNAL memory file handler
				/**
				 * Searches for folder inside the given directory recursively, and returns 
				 *  its absolutePath or an empty string if it can't find the 
				 *  folder 
				 * @param searchPath
				 * @param foundFolderName
				 * @return folder absolutePath
				 */
				private static String lookForFolder(File searchPath, String foundFolderName){
					
					// Depth-first search that returns the first match in listFiles order, which is
					// unspecified. The match is on getName() alone, so files match as well as
					// folders. A name containing '/' never matches.
					String foundPath = "";
					
					// listFiles returns null for a plain file or an unreadable folder, and the
					// loop then throws. In a recursive call the try below swallows that, but at
					// the top level it reaches the caller.
					for(File currentFolder : searchPath.listFiles()){
						try{
							if(currentFolder.getName().equals(foundFolderName)){
								//Found the folder
								foundPath = currentFolder.getAbsolutePath();
								break;
							}
							
							//Continue searching into sub-folders
							foundPath = lookForFolder(currentFolder, foundFolderName);
							// Stop at the first non-empty result. A recursive call that throws
							// leaves foundPath empty, and the search moves on to the next entry.
							if(foundPath != null && !foundPath.equals("")){
								break;
							}
							
						} catch (Exception e){
							
						}
					}
					
					if(foundPath == null){
						foundPath = "";
					}
					
					return foundPath;
				}
				
				/**
				 * Tries listing folders inside of mnt directory and searches
				 *  the specified folder, returns null if it 
				 *  have no permissions to list root directory or 
				 *  cant find the folder
				 * @param folderName path relative to root storage
				 * @return
				 */
				private static File tryAlternativeExternalFolder(String folderName){
					try{
						// Each entry under the mount folder is searched in turn and the first hit
						// wins. If the folder cannot be listed, the exception is caught and null
						// is returned.
						File rootFolder = new File(FOLDER_MOUNT);
						String foundFolder;
						
						for(File currentRoot : rootFolder.listFiles()){
							foundFolder = "";
							try{
								foundFolder = lookForFolder(currentRoot, folderName);
							} catch (Exception e){}
							
							if(!foundFolder.equals("")){
								//Found a valid directory
								return new File(foundFolder);
							}
						}
						
					} catch (Exception e){
						e.printStackTrace();
					}
					
					return null;
				}

				/**
				 * Loads a text file from a directory inside external storage and returns 
				 *  its content as a string
				 * @param strFolderName - name of the folder inside the SDCard directory
				 * @param strFileName - name of the text file
				 * @return string with the file content
				 */
				public static String loadTextFile(String strFolderName, String strFileName){

					String strReturn = "";
					String extStorageState = Environment.getExternalStorageState(); 

					try {         
						if(!extStorageState.equals(Environment.MEDIA_MOUNTED)){
							throw new Exception();
						}

						File root = new File(Environment.getExternalStorageDirectory(), strFolderName);
						// The mount-folder search runs only when the folder is missing under
						// primary external storage, so the file may come from a different mount.
						if(!root.exists()){

							root = tryAlternativeExternalFolder(strFolderName);
							if(root == null){
								throw new Exception();
							}
						}

						File txtFile = new File(root, strFileName);
						if(!txtFile.exists()){

							throw new Exception();
						}

						// Read text from file
						StringBuilder text = new StringBuilder();

						BufferedReader br;

						br = new BufferedReader(new FileReader(txtFile));

						String line;
						while ((line = br.readLine()) != null) {
							text.append(line);
							text.append('\n');
						}
						br.close();

						// Any failure also returns "", which callers cannot tell apart from an
						// empty file.
						strReturn = text.toString();         

					} catch (Exception e) {
					}    
					return strReturn;   
				}

				/**
				 * Loads a text file inside external storage and returns 
				 *  its content as a string
				 * @param fileFullPath - path of the file inside the SDCard directory
				 * @return string with the file content
				 */
				public static String loadTextFile(String fileFullPath){

					String strReturn = "";
					String extStorageState = Environment.getExternalStorageState(); 

					try {         
						if(!extStorageState.equals(Environment.MEDIA_MOUNTED)){
							throw new Exception();
						}

						File fullPathFile = new File(Environment.getExternalStorageDirectory(), fileFullPath);
						if(!fullPathFile.exists()){
							// The whole path is compared with single entry names, so only a path
							// without '/' can be found this way.
							fullPathFile = tryAlternativeExternalFolder(fileFullPath);
							if(fullPathFile == null){
								throw new Exception();
							}
						}

						// Read text from file
						StringBuilder text = new StringBuilder();

						BufferedReader br;

						br = new BufferedReader(new FileReader(fullPathFile));

						String line;
						while ((line = br.readLine()) != null) {
							text.append(line);
							text.append('\n');
						}
						br.close();

						strReturn = text.toString();         

					} catch (Exception e) {
					}    
					return strReturn;   
				}

				/**
				 * Loads a text file from a directory inside external storage and
				 *  returns a ArrayList of strings, each string is a different line
				 * @param strFolderName - name of the folder inside the SDCard directory
				 * @param strFileName - name of the text file
				 * @param searchAlternativePath - also search the folder under the mount directory
				 * @return list with the file lines, or null on failure
				 */
				public static ArrayList<String> readTextFileLines(String strFolderName, String strFileName, boolean searchAlternativePath){

					ArrayList<String> textLines;
					String extStorageState = Environment.getExternalStorageState(); 

					try {         
						// With searchAlternativePath set, reading goes ahead even when primary
						// storage is not mounted.
						if(!(extStorageState.equals(Environment.MEDIA_MOUNTED) || searchAlternativePath)){
							throw new Exception();
						}

						File root = new File(Environment.getExternalStorageDirectory(), strFolderName + "/" + strFileName);
						if(!root.exists()){
							if(searchAlternativePath){
								// A failed search leaves altPath null. The resulting
								// NullPointerException is caught and null is returned.
								File altPath = tryAlternativeExternalFolder(strFolderName);
								root = new File(altPath.getAbsolutePath() + "/" + strFileName);
								if(!root.exists()){

									throw new Exception();
								}
							} else {
								throw new Exception();
							}

						}

						textLines = new ArrayList<String>();

						BufferedReader br;

						br = new BufferedReader(new FileReader(root));

						String line;
						while ((line = br.readLine()) != null) {
							textLines.add(line);
						}
						br.close();

					} catch (Exception e) {
						textLines = null;
					}    
					return textLines;   
				}


				public static ArrayList<String> readTextFileLines(String filePath){

					ArrayList<String> textLines;
					String extStorageState = Environment.getExternalStorageState(); 

					try {         
						if(!extStorageState.equals(Environment.MEDIA_MOUNTED)){

						}

						File root = new File(Environment.getExternalStorageDirectory(), filePath);
						if(!root.exists()){

							root = tryAlternativeExternalFolder(filePath);
							if(root == null){
								throw new Exception();
							}
						}

						textLines = new ArrayList<String>();

						BufferedReader br;

						br = new BufferedReader(new FileReader(root));

						String line;
						while ((line = br.readLine()) != null) {
							textLines.add(line);
						}
						br.close();

					} catch (Exception e) {
						textLines = null;
					}    
					return textLines;   
				}

				/**
				 * Saves a text file to the SDCard
				 * @param folderName - name of the folder inside the SDCard directory
				 * @param fileName - name of the text file
				 * @param data - text to write
				 * @return true if the file was created 
				 */
				public static Boolean saveTextFile(String folderName, String fileName, String data){
					Boolean boolSaved = false;
					String extStorageState = Environment.getExternalStorageState(); 

					try {         
						if(!extStorageState.equals(Environment.MEDIA_MOUNTED)){
							throw new Exception();
						}

						// If mkdirs fails, the FileWriter below throws and the method returns
						// false.
						File root = new File(Environment.getExternalStorageDirectory(), folderName);

						if(!root.exists()){
							root.mkdirs();
						}

						File txtFile = new File(root, fileName);

						// FileWriter without append mode truncates an existing file, so data
						// replaces the old content.
						FileWriter writer = new FileWriter(txtFile);
						writer.append(data);
						writer.flush();
						writer.close();
						boolSaved = true;     

					} catch (Exception e) {
						boolSaved = false;
					}
					return boolSaved;         
				}

				/**
				 * Obtains all file names inside specified directory
				 * @param parentFolderName
				 * @param searchAlternativePath
				 * @return String array containing names for all files inside specified folder
				 */
				public static String[] getFileNames(String parentFolderName, boolean searchAlternativePath){

					String[] fileNames;
					String extStorageState = Environment.getExternalStorageState(); 

					try {   
						File root;
						if(!(extStorageState.equals(Environment.MEDIA_MOUNTED) || searchAlternativePath)){
							throw new Exception();
						}

						root = new File(Environment.getExternalStorageDirectory(), parentFolderName);

						if(!root.exists()){
							if(!searchAlternativePath){
								return null;
							}
							root = tryAlternativeExternalFolder(parentFolderName);
							if(root == null){
								return null;
							}
						}

						// listFiles is null when root is a plain file. The exception is caught and
						// null is returned. An empty folder gives an empty array. Subfolders are
						// listed along with files, in unspecified order.
						File[] directory = root.listFiles();

						fileNames = new String[directory.length];

						for(int fIndex = 0; fIndex < directory.length; fIndex++){
							fileNames[fIndex] = directory[fIndex].getName();
						}      

					} catch (Exception e) {
						fileNames = null;
					}
					return fileNames;         
				}

				public static String[] getAllFilePath(String parentFolderName, boolean searchAlternativePath){

					String[] fileNames;
					String extStorageState = Environment.getExternalStorageState(); 

					try {         

						File root;
						if(!(extStorageState.equals(Environment.MEDIA_MOUNTED) || searchAlternativePath)){
							throw new Exception();
						}

						root = new File(Environment.getExternalStorageDirectory(), parentFolderName);

						if(!root.exists()){
							if(!searchAlternativePath){
								return null;
							}
							root = tryAlternativeExternalFolder(parentFolderName);
							if(root == null){
								return null;
							}
						}

						File[] directory = root.listFiles();

						fileNames = new String[directory.length];

						for(int fIndex = 0; fIndex < directory.length; fIndex++){
							// Same entries as getFileNames, but as absolute paths.
							fileNames[fIndex] = directory[fIndex].getAbsolutePath();
						}      

					} catch (Exception e) {
						fileNames = null;
					}
					return fileNames;         
				}


				public static boolean deleteFile(String filePath){
					String extStorageState = Environment.getExternalStorageState(); 

					boolean delResult = false;

					try{

						if(!extStorageState.equals(Environment.MEDIA_MOUNTED)){
							throw new Exception();
						}
						// The path is used as given, not resolved under external storage as in the
						// other methods.
						File fileToDel = new File(filePath);
						// true only when the file was really removed; a missing file gives false.
						delResult = fileToDel.delete();

					} catch (Exception e){

					}

					return delResult;	
				}
	}
}
