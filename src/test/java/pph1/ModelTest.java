/*
 * Loads the same model file twice, trims one copy by removing the anchor and thrombin labels, and
 * checks that copy against the untouched one.
 */
package pph1;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModelTest {

    @Test
    public void removingTheAnchorAndThrombinStatesKeepsAProperModel() {
	Model whole = new Model();
	whole.loadModelXml("hmm/HMMGLOBALMODELFURIN4.xml");
	Model model = new Model();
	model.loadModelXml("hmm/HMMGLOBALMODELFURIN4.xml");
	model.setLabels(PphAlign.totalLabels);
	// removeState reads labels and copies each kept row of lenProbs, so both must be set before it
	// runs.
	model.setLenProbs(new double[PphAlign.totalLabels.length][2500]);
	model.removeState(PphAlign.ANCHOR);
	model.removeState(PphAlign.THROMBIN);

	assertEquals(23, model.labels.length);
	for (int i = 0; i < 23; i++)
	    assertEquals(PphAlign.totalLabels[i], model.labels[i]);
	assertEquals(23, model.getB().length);

	double piSum = 0.0;
	for (int i = 0; i < 23; i++) {
	    piSum += model.getPi()[i];
	    // the remaining states are the first 23: each row keeps its ratios and sums to 1
	    double kept = 0.0;
	    for (int j = 0; j < 23; j++)
		kept += whole.getA()[i][j];
	    double rowSum = 0.0;
	    for (int j = 0; j < 23; j++) {
		assertEquals(whole.getA()[i][j] / kept, model.getA()[i][j], 1e-12);
		rowSum += model.getA()[i][j];
	    }
	    assertEquals(1.0, rowSum, 1e-9);
	}
	assertEquals(1.0, piSum, 1e-9);
    }
}
