package pph1;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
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

    @Test
    public void writesThePredictionsOfTheValidAlignments() throws Exception {
	File outDir = tmp.newFolder("out");
	PrintStream stdout = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed, true));
	try {
	    PphAlign.main(new String[] {"src/test/resources/ali", "hmm", outDir.getPath()});
	} finally {
	    System.setOut(stdout);
	}
	assertTrue(printed.toString().matches("(?s)ERROR AT SEQUENCE \\S*nohuman.aln\\s*"));

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	NodeList sequences = factory.newDocumentBuilder().parse(new File(outDir, "pred.xml")).getElementsByTagName("sequence");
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
    public void readMultiAliJoinsTheBlocksAndSkipsTheHumanGaps() {
	PphAlign ali = new PphAlign();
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

	assertEquals("ENSP00000000009", ali.name);
	assertEquals("DESC-1", ali.description);
	assertEquals("MKLAGS", ali.sequence);
	assertEquals(6, ali.lengthHuman);
	// human, mouse and dog residues of each column: M K L A G S = 12 11 10 0 7 15, R = 1
	int[][] columns = {{12,12,12}, {11,1,11}, {10,10,10}, {0,0}, {7,7,7}, {15,15}};
	assertEquals(columns.length, ali.multiAli.size());
	for (int t = 0; t < columns.length; t++)
	    assertArrayEquals(columns[t], (int[]) ali.multiAli.get(t));
    }
}
