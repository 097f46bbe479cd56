/*
 * Runs PphAlign.main end to end on the alignments under src/test/resources/ali with the model
 * directory hmm, and checks what it prints and the pred.xml it writes to a temporary folder. The
 * score test repeats the program's setup of the model and alignment by hand to recompute the score
 * of one sequence. A third test feeds readMultiAli a small alignment from a string.
 */
package pph1;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PphAlignTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // runs the program on the test alignments, returns what it printed
    private String runMain(File outDir) {
	PrintStream stdout = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	// Captures standard output so the program's messages can be matched; the finally block
	// restores it even if main throws.
	System.setOut(new PrintStream(printed, true));
	try {
	    PphAlign.main(new String[] {"src/test/resources/ali", "hmm", outDir.getPath()});
	} finally {
	    System.setOut(stdout);
	}
	return printed.toString();
    }

    private NodeList sequences(File outDir) throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Stops the parser from loading an external DTD that pred.xml may name.
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	return factory.newDocumentBuilder().parse(new File(outDir, "pred.xml")).getElementsByTagName("sequence");
    }

    @Test
    public void writesThePredictionsOfTheValidAlignments() throws Exception {
	File outDir = tmp.newFolder("out");
	// The only output allowed is the single error line naming nohuman.aln; every other alignment
	// must go through.
	assertTrue(runMain(outDir).matches("(?s)ERROR AT SEQUENCE \\S*nohuman.aln\\s*"));

	NodeList sequences = sequences(outDir);
	assertEquals(2, sequences.getLength());
	HashMap signals = new HashMap();
	for (int i = 0; i < sequences.getLength(); i++) {
	    Element sequence = (Element) sequences.item(i);
	    signals.put(sequence.getAttribute("name"), sequence.getAttribute("signal"));
	    assertTrue(sequence.getElementsByTagName("feature").getLength() > 0);
	}
	assertEquals("true", signals.get("ENSP00000000001"));
	assertEquals("false", signals.get("ENSP00000000002"));
    }

    @Test
    public void thePenaltiesAreTakenOnceAndRankTheSequence() throws Exception {
	File outDir = tmp.newFolder("out");
	runMain(outDir);
	NodeList sequences = sequences(outDir);
	Element cytoplasmic = (Element) sequences.item(0);
	// The test does not assume the order of the sequences in pred.xml.
	if (!cytoplasmic.getAttribute("name").equals("ENSP00000000002"))
	    cytoplasmic = (Element) sequences.item(1);
	assertEquals("false", cytoplasmic.getAttribute("transmembrane"));
	assertEquals("false", cytoplasmic.getAttribute("peptide"));

	// the best path of the model as the program sets it
	Model model = new Model();
	model.loadModelXml("hmm/HMMGLOBALMODELFURIN4.xml");
	model.setLabels(PphAlign.totalLabels);
	// removeState only copies the lenProbs rows, so null rows are enough here.
	model.setLenProbs(new double[PphAlign.totalLabels.length][]);
	model.removeState(PphAlign.ANCHOR);
	model.removeState(PphAlign.THROMBIN);
	PphAlign ali = new PphAlign();
	ali.in = new BufferedReader(new FileReader("src/test/resources/ali/cytoplasmic.aln"));
	ali.readMultiAli();
	ali.in.close();
	HMMAlgos algos = new HMMAlgos(model, ali.lengthHuman);
	algos.setObSeq(ali.multiAli);

	// shorter than 50 residues, no signal peptide, no peptide
	double score = algos.viterbiAlgorithm() - 50 - 100 - 0.3 * ali.lengthHuman;
	assertEquals(score, Double.parseDouble(cytoplasmic.getAttribute("score")), 1e-6);
	boolean ranked = false;
	// listScores holds one list per sequence whose second item is the score divided by the human
	// length; one of them must match.
	for (int i = 0; i < PphAlign.listScores.size(); i++)
	    ranked |= Math.abs((Double) ((ArrayList) PphAlign.listScores.get(i)).get(1) - score / ali.lengthHuman) < 1e-6;
	assertTrue(ranked);
    }

    @Test
    public void readMultiAliJoinsTheBlocksAndSkipsTheHumanGaps() {
	PphAlign ali = new PphAlign();
	// Two blocks separated by a blank line, with a consensus line of stars after the first; the
	// human id carries a description after an underscore.
	ali.in = new BufferedReader(new StringReader(
	    "ENSP00000000009_DESC-1   MK-LA\n" +
	    "ENSMUSP00000000009       MR-L-\n" +
	    "ENSCAFP00000000009       MKWLA\n" +
	    "                         *  *\n" +
	    "\n" +
	    "ENSP00000000009_DESC-1   GS\n" +
	    "ENSMUSP00000000009       GS\n" +
	    "ENSCAFP00000000009       G-\n"));
	ali.readMultiAli();

	// The name and the description come from splitting the human id at the underscore.
	assertEquals("ENSP00000000009", ali.name);
	assertEquals("DESC-1", ali.description);
	// The column where the human sequence has a gap is dropped, and an orthologue gap only
	// shortens its column, as {0,0} shows for A.
	assertEquals("MKLAGS", ali.sequence);
	assertEquals(6, ali.lengthHuman);
	// human, mouse and dog residues of each column: M K L A G S = 12 11 10 0 7 15, R = 1
	int[][] columns = {{12,12,12}, {11,1,11}, {10,10,10}, {0,0}, {7,7,7}, {15,15}};
	assertEquals(columns.length, ali.multiAli.size());
	for (int t = 0; t < columns.length; t++)
	    assertArrayEquals(columns[t], (int[]) ali.multiAli.get(t));
    }
}
