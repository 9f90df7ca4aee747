package pt.teixeira;

import android.util.Log;

public class Convert {
	
	/**
	 * Checked before every Log.e call. As a compile-time constant, setting it to false lets the
	 * compiler drop those logging branches.
	 */
	public static final boolean D = true;

	/**
	 * Partitions a string into chunks of specified size
	 * @param inputString
	 * @param numberOfCharsToBreak
	 * @return	array of strings (limited in size), or null for an empty string or a non-positive size
	 */
	public static String[] stringToPartition(String inputString, int numberOfCharsToBreak){
		
		int nLoops, currentLoop;
		
		String[] strPartials = null;
		
		if(inputString.length() == 0 || numberOfCharsToBreak <= 0){
			return null;
		}
		
		// Define the number of loops
		nLoops = (inputString.length() / numberOfCharsToBreak); 
		// Round up so a shorter tail gets its own chunk. "abcdefg" with size 3 gives 3 chunks:
		// "abc", "def", "g".
		if((inputString.length() % numberOfCharsToBreak) != 0){
			//Add 1 if the modulo doesn't equal 0
			nLoops++;
		}
		
		if(D)Log.e("SIZE", String.valueOf(nLoops));
		
		strPartials = new String[nLoops];
		
		// Break the strings
		for(currentLoop = 0; currentLoop < nLoops; currentLoop++){
			try{
				strPartials[currentLoop] = inputString.substring(currentLoop * numberOfCharsToBreak, (currentLoop * numberOfCharsToBreak) + numberOfCharsToBreak);
			} catch(Exception e){
				// Only the last chunk can run past the end. There substring throws, and the
				// remainder is taken instead.
				strPartials[currentLoop] = inputString.substring(currentLoop * numberOfCharsToBreak);
			}
			if(D)Log.e("VALUE OF " + String.valueOf(currentLoop), strPartials[currentLoop]);
		}
		
		return strPartials;
	}
	
	/**
	 * Fills the string with fillCharacter until inputString has a length equal to charLength
	 * @param inputString
	 * @param charLength
	 * @param fillCharacter
	 * @return	filled string
	 */
	public static String fillStringToSize(String inputString, int charLength, String fillCharacter){
		
		String strResult = inputString;
		
		// A longer input is returned as is, not cut. A multi-character fill can overshoot: "ab",
		// 5, "xy" adds three fills and gives "abxyxyxy".
		if(inputString.length() < charLength){
			int nbOfElementsToAdd = charLength - inputString.length();
			if(D)Log.e("NUMBER OF MISSING CHARS", String.valueOf(nbOfElementsToAdd));
			
			for(int currentElement = 0; currentElement < nbOfElementsToAdd; currentElement++){
				strResult += fillCharacter;
			}
			if(D)Log.e("ADJUSTED STRING", ">>" + strResult + "<<");
		}
		
		return strResult;
	}
}
