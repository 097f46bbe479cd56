/*
 * Builds a two-state model whose B rows are nonzero only for A and R, writes it as a model file in
 * a temporary folder and loads it through Model. It then checks Viterbi and forward-backward
 * against products worked out by hand over all four state paths of two columns.
 */
package pph1;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HMMAlgosTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // two states, emitting only A (index 0) and R (index 1)
    private static final double PI0 = 0.6, PI1 = 0.4;
    private static final double A00 = 0.7, A01 = 0.3, A10 = 0.4, A11 = 0.6;
    private static final double B0A = 0.8, B0R = 0.2, B1A = 0.3, B1R = 0.7;

    private HMMAlgos algos() throws Exception {
	// Pads each B row with zeros for the amino acids that neither state emits.
	String zeros = " 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0";
	File file = tmp.newFile("model.xml");
	Files.write(file.toPath(), ("<model><pi>" + PI0 + " " + PI1 + "</pi>\n"
	    + "<a>\n" + A00 + " " + A01 + "\n" + A10 + " " + A11 + "\n</a>\n"
	    + "<b>\n" + B0A + " " + B0R + zeros + "\n" + B1A + " " + B1R + zeros + "\n</b></model>").getBytes());
	Model model = new Model();
	model.loadModelXml(file.getPath());

	// columns : human A alone, then human R with an orthologue R
	ArrayList columns = new ArrayList();
	columns.add(new int[] {0});
	columns.add(new int[] {1, 1});
	// T is 2 to match the two columns; the second column holds two R residues, so B1R enters each
	// path twice.
	HMMAlgos algos = new HMMAlgos(model, 2);
	algos.setObSeq(columns);
	return algos;
    }

    @Test
    public void viterbiFindsTheBestPathAndItsLogProbability() throws Exception {
	HMMAlgos algos = algos();
	double score = algos.viterbiAlgorithm();
	assertArrayEquals(new int[] {0, 1}, algos.qstar);
	// The path products are 0.01344, 0.07056, 0.00192 and 0.03528 for 00, 01, 10 and 11, so path
	// 01 wins.
	assertEquals(Math.log(PI0 * B0A * A01 * B1R * B1R), score, 1e-12);
    }

    @Test
    public void forwardBackwardSumsOverAllPaths() throws Exception {
	HMMAlgos algos = algos();
	double p00 = PI0 * B0A * A00 * B0R * B0R;
	double p01 = PI0 * B0A * A01 * B1R * B1R;
	double p10 = PI1 * B1A * A10 * B0R * B0R;
	double p11 = PI1 * B1A * A11 * B1R * B1R;
	double total = p00 + p01 + p10 + p11;

	double logProb = algos.forwardBackwardAlgo();
	assertEquals(Math.log(total), logProb, 1e-12);
	// A sum over all paths is never below its largest term.
	assertTrue(logProb >= algos.viterbiAlgorithm());
	assertEquals((p00 + p01) / total, algos.gamma[0][0], 1e-12);
	assertEquals((p01 + p11) / total, algos.gamma[1][1], 1e-12);
	for (int t = 0; t < 2; t++)
	    assertEquals(1.0, algos.gamma[t][0] + algos.gamma[t][1], 1e-12);
    }
}
