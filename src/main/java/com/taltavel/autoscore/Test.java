/*
 * Runs the native scoring once on the demo fhr and toco arrays from FhrData and prints a short
 * summary. The constructor does all the work. It narrows both demo arrays into byte buffers and
 * passes them to GetScore. It then reads back acceleration, deceleration, variability, toco and
 * baseline values through the AutoScore getters. Only the acceleration count, deceleration count
 * and baseline reach the printed message.
 */
package com.taltavel.autoscore;

public class Test 
{
	public static void main(String[] argv) { new Test(); }

    
    public Test()
    {
        // Creating AutoScore first runs its static initializer, which loads the native library, so
        // a missing library fails here with UnsatisfiedLinkError.
        AutoScore mAutoScore = new AutoScore();
        FhrData mFhrData = new FhrData();
        String message = mAutoScore.stringFromJNI();
        
        int[] fhrdata = new int[2500];
        for( int j = 0; j < 2500; j++)
        {
        	fhrdata[j] = 230;
        }
    
        // The length comes from fhrDemo alone, so tocoDemo must be at least this long or the copy
        // loop below throws ArrayIndexOutOfBoundsException.
        int len = FhrData.fhrDemo.length;
        byte fhr[] = new byte[len];
        byte toco[] = new byte[len];
        for( int i = 0; i < len; i++)
        {
        	 
                // The cast keeps only the low 8 bits, so a demo value of 200 is stored as -56 and
                // 300 as 44.
                fhr[i] = (byte)FhrData.fhrDemo[i];
                toco[i] = (byte)FhrData.tocoDemo[i];
        	
       	
        }
        
        // Frame start 0 and len cover the whole buffer; the char result is narrowed to short, so
        // values above 32767 would turn negative.
        short score =(short)mAutoScore.GetScore(fhr, toco, (short)0, (short)len);
        short[] pos = mAutoScore.GetAccePos();
        short[] posl = mAutoScore.GetAccePosl();
        short[] posr = mAutoScore.GetAccePosr();
        
        short acceType = mAutoScore.GetAcceType();
  		
  		short acceAmp[] = mAutoScore.GetAcceAmp();
  	
 		short acceFhrs[] = mAutoScore.GetAcceFhr();
 		
 		short acceLastTimes[] = mAutoScore.GetAcceLasting();
 		
 		int deceNum = mAutoScore.GetDeceNum();
 		
        short decePos[] = mAutoScore.GetDecePos();
   		short decePosl[] = mAutoScore.GetDecePosl();
   		short decePosr[] = mAutoScore.GetDecePosr();
     		
   		short deceAmp[] = mAutoScore.GetDeceAmp();
   		short deceFhr[] = mAutoScore.GetDeceFhr();
   		short deceLastTimes[] = mAutoScore.GetDeceLasting();
     		
   		
   		float fhrVarValue = mAutoScore.GetFhrVar();
   	    float fhrCpm = mAutoScore.GetFhrCpm();
   	 
   	    char tocoNum = mAutoScore.GetTocoNum();
   	    
   	    short tocoPos[] = mAutoScore.GetTocoPos();
   		short tocoPosl[] = mAutoScore.GetTocoPosl();
   		short tocoPosr[] = mAutoScore.GetTocoPosr();
   		
   		short tocoTypes[] = mAutoScore.GetTocoType();
   		short tocoTypes1[] = mAutoScore.GetTocoType();
     
   		short tocoAmp[] = mAutoScore.GetTocoAmp();
   		
   		short tocoPks[] = mAutoScore.GetTocoPk();
   		short tocoLastTimes[] = mAutoScore.GetTocoLasting();
   		
   		short fhrbases[] = mAutoScore.GetBaseFhrArray();
   		// Widening char to int keeps the count unsigned, in the range 0 to 65535.
   		int acceNum = mAutoScore.GetAcceNum();
        // This reads the count again and overwrites the value read above.
        deceNum = mAutoScore.GetDeceNum();
   		short baseFhr = mAutoScore.GetBaseFhr();
   		
   		// The two counts and the baseline fill the three %d slots of a fixed label text, one per
   		// line.
   		message = String.format("\u9354\u72bb\ufffd\u6d93\ue045\u669f\u6d93\ufffd %d\n\u9351\u5fdb\ufffd\u6d93\ue045\u669f\u6d93\ufffd %d\n\u9473\u5ea1\u7e3e\u9369\u8679\u568e\u6d93\ufffd %d\n", acceNum, deceNum, baseFhr);
        System.out.println(message);
        
        
    }
}
