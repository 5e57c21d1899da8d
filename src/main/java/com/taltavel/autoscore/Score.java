/*
 * Prints "score" to standard output once, when the class is first initialized.
 */
package com.taltavel.autoscore;

public class Score
{
	static{
		
		System.out.println("score");
	}
}
