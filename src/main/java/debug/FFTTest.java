/*
 * Runs FFT magnitude computations on a fixed 32-value signal and prints the results. It calls
 * calculateFFTMagnitude once on one double array and twice on an identical second array, printing
 * the returned magnitudes. It then calls FFTMagnitude on a float copy and prints that array
 * afterwards.
 */
package debug;

import edu.ucsd.asr.FFT;
import edu.ucsd.asr.IO;

public class FFTTest {
  public static void main (String[] args){

    double[] data = {-1.0,340,-2.3,3.4,5.35,-4.6,-14.7,-85,1,
        0,2.3,4,-5,-846,14.7,0.8,
        -1.0,340,-2.3,3.4,5.35,50.3,-357,-85,1,
        0,-2.3,-4,5,846,14.7,0.8};

    double [] data2 = {-1.0,340,-2.3,3.4,5.35,-4.6,-14.7,-85,1,
        0,2.3,4,-5,-846,14.7,0.8,
        -1.0,340,-2.3,3.4,5.35,50.3,-357,-85,1,
        0,-2.3,-4,5,846,14.7,0.8};

    // The FFT object is sized by the input length, 32 here, and fftA is reused for all later
    // calls.
    FFT fft = new FFT(data.length);
    fft.calculateFFTMagnitude(data);

    System.out.print("\nThe one I wrote:\n");
    IO.DisplayVector(data);

    System.out.print("\nModified Marlow's:\n");
    System.out.print("Double input:\n");
    FFT fftA = new FFT(data2.length);
    double [] magt = fftA.calculateFFTMagnitude(data2);
    IO.DisplayVector(magt);

    System.out.print("Float input:\n");
    float[] mag = new float[data2.length];
    magt = fftA.calculateFFTMagnitude(data2);
    IO.DisplayVector(magt);

    System.out.print("\nOriginal Marlow's:\n");
    for (int i=0; i<mag.length; i++)
      mag[i] = (float) data2[i];

    fftA.FFTMagnitude(mag);

    IO.DisplayVector(mag);

  }
}
