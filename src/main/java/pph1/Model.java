package pph1;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
   Hidden Markov Model lambda = (pi, A, B) of the hormone precursors
   <ul>
   <li> pi : the initial probabilities of the N states
   <li> A : the N x N matrix of transition probabilities among the states
   <li> B : the N x 20 matrix of observation probabilities of the amino acids
   (in the order of PphAlign.aminoAcids)
   </ul>
   The model file is one xml element holding the elements pi, a and b,
   each written as rows of whitespace-separated numbers
*/

public class Model {

    // labels of the states
    public String[] labels ;

    // parameters of the model
    private double[] pi ;
    private double[][] a ;
    private double[][] b ;

    // lenProbs[i][x] probability of residing in state i x consecutive time-steps
    private double[][] lenProbs ;


    // reads pi, A and B from the model file
    public void loadModelXml(String path) {
	try {
	    // Any failure is printed and swallowed. pi, a and b then keep their previous values, null
	    // on a new Model.
	    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
	    // Only the first row of pi is used.
	    pi = readRows(root,"pi")[0] ;
	    a = readRows(root,"a") ;
	    b = readRows(root,"b") ;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    // rows of numbers of the element tag
    private double[][] readRows(Element root, String tag) {
	// trim and the \s* around the newline leave no empty row and no leading blank on a line.
	// Nothing checks that A is N x N or B is N x 20.
	String[] lines = root.getElementsByTagName(tag).item(0).getTextContent().trim().split("\\s*\\n\\s*");
	double[][] rows = new double[lines.length][];
	for (int i=0;i<lines.length;i++) {
	    String[] values = lines[i].split("\\s+");
	    rows[i] = new double[values.length];
	    for (int j=0;j<values.length;j++)
		rows[i][j] = Double.parseDouble(values[j]);
	}
	return rows ;
    }

    public void setLabels(String[] labels) {
	this.labels = labels;
    }

    public void setLenProbs(double[][] lp) {
	lenProbs = lp;
    }

    public double[] getPi() {
	return pi;
    }

    public double[][] getA() {
	return a;
    }

    public double[][] getB() {
	return b;
    }

    // removes every state labelled label, then renormalises pi and the rows of A
    // over the states that remain
    public void removeState(String label) {

	// indexes of the remaining states
	ArrayList kept = new ArrayList();
	// labels and lenProbs must be set first, with one entry per state. Every state with this label
	// goes. An unknown label removes nothing, but the rows are still renormalised.
	for (int i=0;i<labels.length;i++)
	    if (!labels[i].equals(label))
		kept.add(new Integer(i));

	int n = kept.size();
	String[] newLabels = new String[n];
	double[] newPi = new double[n];
	double[][] newA = new double[n][n];
	double[][] newB = new double[n][];
	double[][] newLenProbs = new double[n][];
	for (int i=0;i<n;i++) {
	    int old = ((Integer) kept.get(i)).intValue();
	    newLabels[i] = labels[old];
	    newPi[i] = pi[old];
	    // Rows of B and lenProbs are shared with the old arrays, not copied.
	    newB[i] = b[old];
	    newLenProbs[i] = lenProbs[old];
	    for (int j=0;j<n;j++)
		newA[i][j] = a[old][((Integer) kept.get(j)).intValue()];
	    // Each row keeps its ratios: {0.2, 0.6} becomes {0.25, 0.75}. A row whose mass was all on
	    // removed states sums to 0 and turns into NaN.
	    normalise(newA[i]);
	}
	normalise(newPi);

	// The fields change only after every new array is built.
	labels = newLabels;
	pi = newPi;
	a = newA;
	b = newB;
	lenProbs = newLenProbs;
    }

    // so that the values sum to 1
    private void normalise(double[] values) {
	double sum = 0.0;
	for (int j=0;j<values.length;j++)
	    sum = sum + values[j];
	for (int j=0;j<values.length;j++)
	    values[j] = values[j]/sum;
    }
}
