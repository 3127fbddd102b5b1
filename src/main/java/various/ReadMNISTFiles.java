/*
 * Converts the MNIST test label and image files into ARFF text written to stderr. The ARFF header
 * has one integer attribute per pixel of the resized image plus a class attribute, and each
 * example then becomes one data line. openFile reads and checks each file's header and lowers the
 * shared example limit; main then reads one label byte and 784 image bytes per example in
 * lockstep. When the target size is not 28, each image is shrunk through MATLAB commands sent with
 * MatlabInterfacer. Labels become 1 or 0 for the chosen digit unless m_npositiveExample is -1.
 */
package various;

import edu.ucsd.asr.End;
import edu.ucsd.asr.IO;
import edu.ucsd.asr.MatlabInterfacer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//==========================================================================

public class ReadMNISTFiles
{
    /**
     * Lowered by openFile to each header's item count, so after both files are opened it holds the
     * smaller count.
     */
    private static int m_nmaximumNumberOfExamples = Integer.MAX_VALUE;
    /**
     * Side length of the output image; 28 skips MATLAB, and the attribute count is its square (16
     * gives 256).
     */
    private static int m_nfinalDimension = 16;
    private static String m_relation = "@relation MNIST_Test_8vsrest";
    /**
     * -1 keeps the ten digit classes; any other value maps that digit to 1 and every other digit
     * to 0.
     */
    private static int m_npositiveExample = 8;

    private static String m_fileNameLabel = "t10k-labels.idx1-ubyte";
    private static String m_fileNameImages = "t10k-images.idx3-ubyte";
    
    //--------------------------------------------------------------------------

    public static void main(String[] args)
    {
	System.out.println("Usage: java various.ReadMNISTFiles 2> besta.arff");
	System.out.println("Writes to stderr because JMatLink writes to stdout");

	// Each call consumes the file header, leaving the stream at the first record.
	DataInputStream labelDatainputstream = openFile(m_fileNameLabel, true);
	DataInputStream imagesDatainputstream = openFile(m_fileNameImages, false);

	//..................................................................

	System.err.println(m_relation + IO.m_NEW_LINE);

	int N = m_nfinalDimension * m_nfinalDimension;
	for(int i = 1; i <= N; ++i)
	    System.err.println("@attribute pixel_" + i + " integer");

	if(m_npositiveExample == -1)
	    System.err.println("@attribute digit {0,1,2,3,4,5,6,7,8,9}");
	else
	    System.err.println("@attribute " + m_npositiveExample + "-vs-rest {0,1}");

	System.err.println(IO.m_NEW_LINE + "@data");
	
	try
	{
	    // 784 = 28 * 28 raw pixels; the buffer is reused for every example.
	    double[] x = new double[784];
	    
	    for(int i = 0 ; i < m_nmaximumNumberOfExamples; ++i)
	    {
		IO.showCounter(i);

		//...........................................................

		int label  = IO.unsignedByteToInt(labelDatainputstream.readByte());

		if(m_npositiveExample != -1)
		{
		    if(label == m_npositiveExample)
			label = 1;
		    else
			label = 0;
		}

		//...........................................................
		
		for(int j = 0; j < x.length; ++j)
		    x[j] = IO.unsignedByteToInt(imagesDatainputstream.readByte());
 
		double[] output = null;

		// At full size, the raw buffer is printed directly.
		if(m_nfinalDimension == 28)
		    output = x;
		else
		{
		    MatlabInterfacer.sendArray(x, "x");
		    // reshape fills column by column, so y is the stored row-major image transposed; z(:)
		    // reads back column by column, so the output keeps the original row-by-row pixel
		    // order.
		    MatlabInterfacer.sendCommand("y=reshape(x,28,28);");
		    // Nearest-neighbour resizing keeps the 0..255 pixel values whole, matching the integer
		    // attributes.
		    MatlabInterfacer.sendCommand("z=imresize(y,[" + m_nfinalDimension + "," +	m_nfinalDimension + "],'nearest');");
		    MatlabInterfacer.sendCommand("o=z(:);");
		    
		    output = MatlabInterfacer.getVector("o");
		}
		
		// Every pixel value is followed by a comma and the label closes the row, giving N + 1
		// fields per line.
		for(int j = 0; j < output.length; ++j)
		    System.err.print(output[j] + ",");
		
		System.err.println(label);
	    }

	    labelDatainputstream.close();
	    imagesDatainputstream.close();
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}

	//..................................................................

	System.exit(1);
    }
    
    //--------------------------------------------------------------------------

    private static DataInputStream openFile(String fileName, boolean oisLabelFile)
    {
	DataInputStream datainputstream = null;
	FileInputStream fileinputstream = null;

	//..................................................................

	int ncorrectMagicNumber = -1;

	// The value the first header int must have: 2049 for the label file, 2051 for the image file.
	if(oisLabelFile)
	    ncorrectMagicNumber = 2049;
	else
	    ncorrectMagicNumber = 2051;

	//..................................................................

	try
	{
	    File file = null;
	    file = new File(fileName);

	    fileinputstream = new FileInputStream(file);
	    datainputstream = new DataInputStream(fileinputstream);
	}
	catch(Exception e)
	{
	    End.throwError("Could not open or read the file " + fileName);
	}

	//..................................................................
	
	try
	{
	    // DataInputStream.readInt reads big-endian, which is the byte order of the IDX header.
	    int nmagicNumber = datainputstream.readInt();
	    int nnumberOfImages = datainputstream.readInt();

	    // Image files carry two more header ints, rows and columns, which must be consumed before
	    // pixel data starts.
	    if(oisLabelFile == false)
	    {
		// Read AND check the following:

		int nnumberOfRows = datainputstream.readInt(); // must be 28
		int nnumberOfColumns = datainputstream.readInt(); // must be 28

		if(nnumberOfRows != 28 || nnumberOfColumns != 28)
		{
		    System.err.println("Error reading header:");
		    System.err.println("nnumberOfRows = " + nnumberOfRows);
		    System.err.println("nnumberOfColumns = " + nnumberOfColumns);
		    System.exit(1);
		}
	    }

	    if(nmagicNumber != ncorrectMagicNumber)
	    {
		System.err.println("Error reading header:");
		System.err.println("nmagicNumber = " + nmagicNumber);
		System.err.println("nnumberOfImages = " + nnumberOfImages);
		System.exit(1);
	    }

	    if(nnumberOfImages < m_nmaximumNumberOfExamples)
		m_nmaximumNumberOfExamples = nnumberOfImages;
	}
	catch(Exception ex)
	{
	    ex.printStackTrace();
	    System.exit(1);
	}

	//..................................................................

	return datainputstream;
    }
    
    //--------------------------------------------------------------------------
}
