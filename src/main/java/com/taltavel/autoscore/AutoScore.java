package com.taltavel.autoscore;

// Wrapper for native library
public class AutoScore 
{
	 static {
         // Runs once when the class is first loaded; if the library cannot be found an
         // UnsatisfiedLinkError is thrown before any native method can be called.
         System.loadLibrary("AutoScore");
     }
	 /**
	  * The int argument is ignored, so this behaves exactly like the no-argument constructor.
	  */
	 public AutoScore(int unused)
	 {   
	 }

     public AutoScore()
     {
     }

     // Native methods

     /** A native method that is implemented by the 'AutoScore' native library, 
     * which is packaged with this application.
     */
     public native String stringFromJNI();

     /** A native method that is implemented by the 'AutoScore' native library,
     * which is packaged with this application.
     */
     public native String unimplementedStringFromJNI();
     
     /**
      * Test calls this and the other getters only after GetScore.
      */
     public native short[] GetBaseFhrArray();
    
     public native short GetBaseFhr();
    
     /**
      * The count comes back as a char, an unsigned 16-bit value, so widening it to int never makes
      * it negative.
      */
     public native char GetAcceNum();
    
     public native short[] GetAccePos();

     public native short[] GetAccePosl();
    
     public native short[] GetAccePosr();
    
     public native short GetAcceType();
    
     public native short[] GetAcceAmp();
    
     public native short[] GetAcceFhr();

     public native short[] GetAcceLasting();
    
     // get number of decelerations
     public native char GetDeceNum();
    
     // get deceleration position array
     public native short[] GetDecePos();
    
     public native short[] GetDecePosl();
    
     public native short[] GetDecePosr();
    
     public native short[] GetDeceType();
    
     // get deceleration fhr amplitude array
     public native short[] GetDeceAmp();
    
     // get deceleration fhr array
     public native short[] GetDeceFhr();
    
     // get deceleration lasting time array
     public native short[] GetDeceLasting();
    
     // get FHR_variance
     public native float GetFhrVar();
    
     // get FHR_cpm
     public native float GetFhrCpm();
    
     public native char GetTocoNum();
    
          public native short[] GetTocoPos();
    
          public native short[] GetTocoPosl();

          public native short[] GetTocoPosr();

          public native short[] GetTocoType();

    
     public native short[] GetTocoAmp();
    
     public native short[] GetTocoPk();
    
     public native short[] GetTocoLasting();
    
     // get score
    public native char GetScore( byte[] pFhr, byte[] pToco,short FrameStart, short RealLen);
}
