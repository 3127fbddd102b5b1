package various;

/**
A structure for matrix data with row and column labels.
*/
public class MatrixData {
    /**
    The main label of the matrix
    */
    
    public  String mainLabel;
    /** The expected prediction classes in the rows of the matrix */
    public  String expectedLabels[];
    /** The recognized classes in the columns of the matrix */
    public  String recognizedLabels[];
    /** The matrix values, rows for expected labels and columns for recognized labels */
    public  int values[][];

    //--------------------
    // A constructor
    
    /**
     Creates an empty structure with all fields set to null
     */
    public MatrixData() {
        // Every field stays null until the caller assigns it.
        this((String)null, (String[])null, (String[]) null, (int[][]) null);
    }//end of constructor
//--------------------
    
    //--------------------
    // A constructor
    
    /**
     Creates a structure with the given labels and values
     */
    public MatrixData(String mainLabel, String expectedLabels[], String recognizedLabels[], int values[][]) {
        // The arrays are stored as given, not copied, so later changes made through the caller's
        // references show up here.
        this.mainLabel = mainLabel;
        this.expectedLabels = expectedLabels;
        this.recognizedLabels = recognizedLabels;
        this.values = values;
    }//end of constructor
//--------------------
}//end of class MatrixData
