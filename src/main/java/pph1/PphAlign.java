package pph1;

import cern.jet.stat.Probability;

import com.stevesoft.pat.Regex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.filechooser.FileSystemView;

/**
   This file contains the principal methods for protein sequence analysis.
   <p>
   <i>HMM specification</i>
   An Hidden Markov Model (HMM) is defined by :<br>
   <ul>
   <li> aa : the alphabet of 20 amino acids, numbered from 0 to 19<br>
   List[0:19] = [A R N D C Q E G H I L K M F P S T W Y V]
   <li> states : labelled with the values of totalLabels
   (n-ter, hydro, c-ter, cleav, extracellular, intracellular, peptide,
   transmembrane, furin, PC1, gkr and thrombin cleavages, signal-anchor)
   <li> A : the matrix of transition probabilities among the different states
   <li> B : the observation probability matrix of the amino acids in the different states
   </ul>
*/

public class PphAlign {


    ////////
    // INSTANCE VARIABLES
    ///////


    // parameters


    // private values indicating whether the sequence has
    // a transmembrane region, a signal peptide, whether it is far too short or
    // if it has a peptide region
    private boolean hasTransmem ;
    private boolean hasSP ;
    private boolean isNotLongEnough ;
    private boolean hasPeptide ;
    private boolean hasExtra ;

    // number of processed sequences
    private int numberSequences;


    // sequence of the Human hormone considered
    public String sequence;
    // name of the hormone
    public String name;

    // multiple alignment
    public ArrayList multiAli ;

    // HMM algorithm
    public HMMAlgos hmmAlgo ;
    private Model hmmModel ;


    public Model model;

    // score of the best path through the HMM
    public double score ;
    public double score2 ;
    public double ratio ;
    // length of the aligned sequence without the dashes
    public int lengthHuman;

    // table containing the best path determined by the Viterbi algorithm.
    //Each element of the table corresponds to a labels for the key
    //residue
    public int[] bestPath ;

    // table containing the score at each position in the sequence of this type
    // optimal path through the model containing that residue in that state
    public double[] gammaScores;

    // store the type of sequence - hormone or not
    public String typeSeq ;

    // matrix to get the probabilities of lengths
    // 28 x maximum length
    // lengthsProbas[i][x] probability of residing in state i a x consecutive time-steps
    public double[][] lengthsProbas;

    // print writer that writes the pred.xml file
    public static PrintWriter  out ;

    // buffer reader used to get (line by line) the data from the ali files
    public BufferedReader in;

    // these variables are the values describing the possible labels of a state
    public static final String NTER = "n-ter";
    public static final String CTER = "c-ter";
    public static final String SIGCLEAV = "cleav";
    public static final String MATURE = "mature";
    public static final String HYDROPHOBIC = "hydro";
    public static final String EXTRACELLULAR = "extracellular";
    public static final String INTRACELLULAR = "intracellular";
    public static final String PEPTIDE = "peptide";
    public static final String TRANSMEMBRANE = "transmembrane";
    public static final String FURIN = "furin cleavage";
    public static final String PC1 = "PC1 cleavage";
    public static final String PC2 = "PC2 cleavage";
    public static final String GKR = "gkr cleavage";
    public static final String THROMBIN = "thrombin cleavage";
    public static final String ANCHOR = "signal-anchor (type 2 transmem)";

    private final static boolean DEBUG = false ;

    // array lists used to store the scores of every computed alignment
    // used only to find the best ones to put in the xml prediction file
    public static ArrayList listScores ;


    // Limits the number of sequences to print in the final file
    public int numSavedSeqs = 3000 ;


    // number of sequences to check
    public int numCheckedSeqs = 3000 ;

    // best indexes studied for the creation of the final xml prediction file
    public int[] indexesOfSavedSeqs ;

    // description of the sequence given in the ali file
    public String description;

    // amino acid list in the proper order
    public final static String[] aminoAcids = { "A","R","N","D","C","Q","E","G","H","I","L","K","M","F","P","S","T","W","Y","V"};


    // Names of where the files to process and the output are to be found 
    public static String seqFolder;
    public static String mainDirectory;
    public static String outDirectory;

    // considered states for the final pred.xml file
    // nbofhidden state = 28 
    public static final String[] totalLabels = {NTER,NTER,HYDROPHOBIC,CTER,CTER,SIGCLEAV,SIGCLEAV,SIGCLEAV,EXTRACELLULAR,INTRACELLULAR,PEPTIDE,TRANSMEMBRANE,FURIN,FURIN,FURIN,FURIN,PC1,PC1,PC1,PC1,GKR,GKR,GKR,THROMBIN,THROMBIN,THROMBIN,THROMBIN,ANCHOR};
    public String[] labels;



    ////////
    // METHODS
    ///////

    ////////////////////////////////////////
    //
    // FOR PASSING COMMAND LINE ARGUMENTS
    //
    ///////////////////////////////////////


    // take as arguments :
    // ali files directory
    // folder where the hmm is
    // folder where we write the pred.xml
    public static void main(String args[]) {


	// Exactly three arguments: the alignment folder, the folder holding the model XML, and the
	// output folder for pred.xml.
	if (args.length != 3) {    	
	    System.err.println("usage ali_files_directory main_directory out_directory");
	    return;
	}

	PphAlign predHorm = new PphAlign();
	seqFolder = args[0] ;
	mainDirectory = args[1] ;
	outDirectory = args[2] ;

	// set the probabilities and the labels of the markov model
	predHorm.setProbabilities() ;
	predHorm.hmmAlgo = new HMMAlgos() ;

	// and load the model considered
	predHorm.hmmModel = new Model() ;
       	predHorm.hmmModel.loadModelXml(mainDirectory+"/HMMGLOBALMODELFURIN4.xml");
	// Normalisation reads A and B from the loaded model, so it must follow loadModelXml.
	predHorm.normaliseProbas();

	// overrule the model parameters if they exist
	predHorm.hmmModel.setLabels(predHorm.getTotalLabels()) ;
	predHorm.hmmModel.setLenProbs(predHorm.getLengthsProbs()) ;

	// remove the anchor and the thrombin cleavage states
	predHorm.hmmModel.removeState(ANCHOR);
	predHorm.hmmModel.removeState(THROMBIN);
	predHorm.setLabels(predHorm.hmmModel.labels);

	// init of the list of the scores
	listScores = new ArrayList(predHorm.numSavedSeqs) ;

	// get the main folder and its files
	FileSystemView fsv = FileSystemView.getFileSystemView();
	File dir = new File(seqFolder);
	File [] files = fsv.getFiles(dir, false);

        predHorm.in = null;

	// number of the sequence
	int numseq = 0;

	// number of the group of sequences
	int group = 0;

        try {
 	    // start of the loop over the ali files
	    for (int i=0; i<files.length; i++){

		// initial memory of the buffer reader
		predHorm.in = new BufferedReader(new FileReader(files[i].getPath()));
		predHorm.readMultiAli();
		predHorm.in.close();

		// if could not create the multiAli => don't go further
		boolean valid = true ;
		// A file with no recognised human residue leaves sequence empty and lengthHuman 0. It is
		// reported and not scored, which also keeps ratio from dividing by zero.
		if(predHorm.sequence.equals("") || predHorm.lengthHuman==0) {
		    System.out.println("ERROR AT SEQUENCE "+files[i].getPath());
		    valid = false ;
		}

		// if there is a sequence, we compute the scores
		if(valid) {

		    // sets the HMM algorithm	  
		    predHorm.hmmAlgo = new HMMAlgos(predHorm.hmmModel,predHorm.lengthHuman);
		    predHorm.computeHmmPredictions();

		    // we add the score to the list of scores
		    ArrayList list = new ArrayList(2);
		    // numseq grows for every file, skipped ones included, so it equals i. The stored index
		    // is therefore the file's position in files, which the second pass reuses.
		    list.add(new Integer(numseq));
		    list.add(new Double(predHorm.ratio));
		    listScores.add(list);    

		}


		// we change the number of group variable if too much elements in the yet treated group
		if (numseq == 200 * group) {
		    group++ ;
		}

		numseq++;


	    }


	   
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
	
	// set the total number of sequences
	predHorm.setNumberSequences(numseq);

	// retrieve the best indexes of the treated sequences
	predHorm.retrieveBestSequencesIndexes();
	// reorder the indexes in an arraylist in order to optimize the search
	ArrayList indexes = new ArrayList (0);
	// Ascending order lets the second pass walk files once, advancing k each time the next saved
	// index is reached.
	for(int i=0;i<predHorm.indexesOfSavedSeqs.length;i++)
	    indexes.add(new Integer(predHorm.indexesOfSavedSeqs[i]));
	Collections.sort(indexes);



	// write the header of the pred.xml file
	predHorm.saveInitPrediction();


	int k = 0 ;
	group = 0 ;
	int nombre= 0 ;
	try{
	    for (int i=0; i<files.length; i++){ 

		// if the sequence corresponds to a score of one of the best sequences
		// then we process it and print it to pred.xml
		if(k<predHorm.numSavedSeqs && ((Integer) indexes.get(k)).intValue()==i) {

		    // The sequence is read and scored again because the fields only hold the last
		    // processed file.
		    predHorm.in = new BufferedReader(new FileReader(files[i].getPath()));
		    predHorm.readMultiAli();
		    predHorm.in.close();

		    // sets the HMM algorithm	  
		    predHorm.hmmAlgo = new HMMAlgos(predHorm.hmmModel,predHorm.lengthHuman);
		    predHorm.computeHmmPredictions();
		    predHorm.savePrediction(); 
		    k++ ;

		}

	    if(nombre == 1000 * group) {
		group++ ; 
	    }
	    nombre ++ ;

	    }
	} catch(IOException ex) {
	    ex.printStackTrace();
	}    

	// end file with a </hmmpred> tag 
       	try {
	    predHorm.saveEndPrediction();
	} catch(IOException ex) {
	    ex.printStackTrace();
	}

    }

    /////////////////////////
    // INSTANCE METHODS
    ////////////////////////



    // Get methods

    // Get the model of the markov process
    private Model getModel() {
	return hmmModel;
    }

    private void setHmm(Model model) {
	hmmAlgo = new HMMAlgos() ;
	hmmAlgo.lambda = model;
    }

    private void setLabels(String[] labels) {
	this.labels = labels;
    }

    private void setLengthsProbas(double[][] lp) {
	lengthsProbas = lp;
    }

    // set the number of processed sequences
    private void setNumberSequences(int num){
	numberSequences = num;
    }


    ////////////////////////////
    // Computes the scores and the best path of the current sequence
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void computeHmmPredictions() {

	hmmAlgo.setObSeq(multiAli);


	// qstar and gamma are read below, so both algorithms must run before the loop.
	score = hmmAlgo.viterbiAlgorithm();
	score2 = hmmAlgo.forwardBackwardAlgo();

	bestPath = new int[lengthHuman];
	gammaScores = new double[lengthHuman];
	hasTransmem = false ;
	hasSP = false ;
	isNotLongEnough = false ;
	hasPeptide = false ;
	hasExtra = false ;

	// Every sequence is written in group 2, the nonhormone group declared in the header.
	typeSeq = "2" ;

	for(int k=0;k<lengthHuman;k++) {
	    bestPath[k] = hmmAlgo.qstar[k];
	    gammaScores[k] = hmmAlgo.gamma[k][bestPath[k]];

	    // a transmembrane region outside the last residues of the sequence
	    // is penalised
	    if (labels[hmmAlgo.qstar[k]].equals(TRANSMEMBRANE)  && k<lengthHuman-6) {
		hasTransmem = true ;
		score = score - 200 ;
	    }
	    if (labels[hmmAlgo.qstar[k]].equals(SIGCLEAV)) {
		hasSP = true ;
	    }
	    if (labels[hmmAlgo.qstar[k]].equals(EXTRACELLULAR)) {
		hasExtra = true ;
	    }
	    if (labels[hmmAlgo.qstar[k]].equals(PEPTIDE)) {
		hasPeptide = true ;
	    }
	}

	// Sequences under 50 residues lose a flat 50.
	if (lengthHuman < 50) {
	    isNotLongEnough = true ;
	    score = score - 50.0 ;
	}
	
	// if no signal peptide -> penalty of 100
	if(!hasSP) 
	    score = score - 100 ;
	// if no peptide -> penalty of 0.3 per residue
	if(!hasPeptide) 
	    score = score - 0.3 * lengthHuman;
	// Sequences are ranked by this length-normalised score: -1200 over 300 residues gives -4.0.
	// lengthHuman is above 0 because main skips empty sequences.
	ratio = score/lengthHuman ;
    }

    // get the lengths probabilities of different states
    private double[][] getLengthsProbs() {
	return lengthsProbas;
    }


    private String[] getTotalLabels() {
	return totalLabels ;
    }

    // creates a list of the predicted features from the predicted alignment
    // adds subgroup_i keys
    private HashMap createFeaturesFromPredictions() {

	// Turns runs of equal states in bestPath into named, 1-based, inclusive ranges. Keys without a
	// counter, such as n-ter, hydro, c-ter and cleav, are replaced by a later run with the same
	// name. Needs sequence.length() equal to bestPath.length and above 0.
	int[] states = bestPath ;
	
	// begin at 1
	int numExtra = 1 ;
	int numIntra  = 1;
	int numPeptide = 1 ;
	int numTransmem = 1 ;
	int numFurin = 1 ;
	int numPC1 = 1 ;
	int numGKR  = 1 ;
	int numTHR = 1 ;

	// output
	HashMap feats = new HashMap(4) ;

	// size of the current group with states
	int currentFeatSize = 1 ;


	// goes over all the sequence and looks over its features
	// features are defined by their range in the protein sequence
	for(int k=1;k<sequence.length();k++) {
	
	    // current feature
	    String featName = "" ;

	    // if the two current states are the same, the feature goes on
	    if(states[k-1]==states[k])
		currentFeatSize++ ;
	    // otherwise the feature ends here
	    else {
		// we save the feature only if it is longer than one residue
		if(currentFeatSize>1) {
		    featName = labels[states[k-1]] ;
		    // create the keys related to the group names
		    // and to their subgroup, ex extracellular1 => extracellular 1st term of the group
		    if(featName.equals(EXTRACELLULAR)) {
			featName = featName + numExtra ;
			numExtra++ ;
		    }
		    if(featName.equals(INTRACELLULAR)) {
			featName = featName + numIntra ;
			numIntra++ ;
		    }
		    if(featName.equals(PEPTIDE)) {
			featName = featName + numPeptide ;
			numPeptide++ ;
		    }
		    if(featName.equals(TRANSMEMBRANE)) {
			featName = featName + numTransmem ;
			numTransmem++ ;
		    }
		    int[] bounds = new int[2] ;
		    // Runs of a single residue are dropped. A run of size s ending at residue k-1 spans
		    // k-s+1 to k: states 0,0,0 followed by a change at k=3 give 1..3.
		    bounds[0] = k-currentFeatSize+1;
		    bounds[1] = k ;
		    feats.put(featName,bounds) ;
		   
		}	
		// state 5 is saved as the signal peptide cleavage under its label
		if(states[k]==5) {
		    int[] cleavBounds = new int[2] ;
		    // Starts at the 1-based position of residue k, the first residue in state 5, and ends
		    // two residues later. A later entry into state 5 replaces this key.
		    cleavBounds[0] = k+1 ;
		    // convention on cleavage is +3 rather than 1
		    cleavBounds[1] = k+3 ;
		    feats.put(labels[5],cleavBounds) ;
		}
		
		// furin, pc1 etc are special cleavage sites that are put in specials groups
		if(states[k]==12 || states[k]==16 || states[k]==20 || states[k]==23) {
		    // Only the first state of each site starts a feature, and its label must match as
		    // well. A listed state number whose label differs adds nothing.
		    if(labels[states[k]].equals(FURIN)) {
			featName = labels[states[k]] ;
			int[] cleavBounds = new int[2] ;
			cleavBounds[0] = k+1 ;
			// end of the cleavage site that is general +4
			cleavBounds[1] = k+4 ;
			featName = featName + numFurin ;
			numFurin++ ;
			feats.put(featName,cleavBounds) ;
		    }
		    if(labels[states[k]].equals(PC1)) {
			featName = labels[states[k]] ;
			int[] cleavBounds = new int[2] ;
			cleavBounds[0] = k+1 ;
			cleavBounds[1] = k+4 ;
			featName = featName + numPC1 ;
			numPC1++ ;
			feats.put(featName,cleavBounds) ;
		    }
		    if(labels[states[k]].equals(THROMBIN)) {
			featName = labels[states[k]] ;
			int[] cleavBounds = new int[2] ;
			cleavBounds[0] = k+1 ;
			cleavBounds[1] = k+4 ;
			featName = featName + numTHR ;
			numTHR++ ;
			feats.put(featName,cleavBounds) ;
		    }
		    if(labels[states[k]].equals(GKR)) {
			featName = labels[states[k]] ;
			int[] cleavBounds = new int[2] ;
			cleavBounds[0] = k+1 ;
			cleavBounds[1] = k+3 ;
			featName = featName + numGKR ;
			numGKR++ ;
			feats.put(featName,cleavBounds) ;
		    }
		}

		// resetting the size of the group as the current has ended and needs to begin again
		currentFeatSize = 1 ;
	    }
	}

	// writing end sequence, if two states and not separated then
	// the part stays together
	int[] finalBounds = new int[2] ;
	// The last run is always kept, even at one residue, and ends at length+1 rather than at its
	// last residue, unlike the runs above.
	finalBounds[0] = sequence.length()-currentFeatSize + 1 ;
	finalBounds[1] = sequence.length() + 1 ;
	// final feature of the sequence, for convenience purposes it is named after what it is near from
	String finalName = labels[states[sequence.length()-1]] ;
	// The key has no counter, so it replaces an earlier run with the same label.
	feats.put(finalName, finalBounds) ;
	return feats ;
    }


    // writes the header of the prediction file
    private void saveInitPrediction() {
	out = null ;
	try {
	    out = new PrintWriter(new BufferedWriter(new FileWriter(outDirectory+"/pred.xml")));

	    // Write out the header of the xml predictions
	    out.println("<?xml version=\"1.0\"?>");
	    out.println("<!DOCTYPE hmmpred SYSTEM \""+outDirectory+"/hmmpred181104.dtd\">");
	    out.println(" ");
	    out.println("<hmmpred version=\"0.1\">");

	    // Specify the type of predictions - hormone or nonhormone
	    out.print("<types_of_seq>\n");
	    // Both group entries carry the total number of files processed, skipped ones included.
	    out.print("<types_seq indgroup=\"1\" namegroup=\"hormone\" numberseq=\""+numberSequences);
	    out.print(  "\"/><types_seq indgroup=\"2\" namegroup=\"nonhormone\" numberseq=\""+numberSequences+"\"/>");
	    out.println("\n</types_of_seq>");

	    // type of the HMM
	    out.println("<type_of_hmm>");
	    out.println("\"STANDARD\"");
	    out.println("</type_of_hmm>");

	    // print labels
	    out.print("<states number_of_states=\""+labels.length+"\">\n");
	    // statenum i is the index into the reduced labels, matching the state numbers in bestPath.
	    for(int i=0;i<labels.length;i++)
		out.print("<label statenum=\""+i+"\" statename=\""+labels[i]+"\"/>");
	    out.println("\n</states>");

	    out.println("<sequences>");

	} catch (FileNotFoundException exc) {
            System.out.println("File Not Found: "+outDirectory);
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    // finished the file
    private void saveEndPrediction() throws IOException{

	//end line in the XML prediction file.
	out.println("</sequences>");
       	out.println("</hmmpred>");
	out.close();
    }


    // save the predictions
    private void savePrediction() {

	// info on the sequence
	out.print("<sequence group=\""+typeSeq+"\" name=\""+escapeXml(name)+"\" description=\""+escapeXml(description));
	// score is the penalised Viterbi score, not the ratio used for ranking.
	out.println("\" organism=\"human\" length=\""+lengthHuman+"\" score=\""+score+"\" signal=\""+hasSP+"\" transmembrane=\""+hasTransmem+"\" peptide=\""+hasPeptide+"\" extracellular=\""+hasExtra+"\">");

	// sequence
	out.println("<aa_sequence>");
	out.print(sequence);
	out.println("\n</aa_sequence>");

	// other features
	out.println("<features>");
	HashMap feats = createFeaturesFromPredictions() ;
	Iterator it = feats.keySet().iterator();
	// HashMap order is undefined, so features are not written in sequence position order.
	for (int j=0;j<feats.size();j++) {
	    // get the name and the boundaries to print them 
	    String name = (String) it.next();
	    int bounds[] = (int[]) feats.get(name);
	    out.print("<feature name=\""+name+"\" min=\""+bounds[0]+"\" max=\""+bounds[1]+"\"/>");
	}
	out.println("\n</features>");

	out.println("</sequence>");


    }

    // escapes the characters that are not allowed in an xml attribute value
    private static String escapeXml(String text) {
	if (text == null)
	    return null;
	// & is replaced first so that the & in entities added afterwards is not escaped again. A null
	// input is returned unchanged.
	return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }




    private void setProbabilities() {

	// initial values for the lengths observation probability
        // it is used to have an non adjusted exponential groups
        // no.rows = nstates
        // no.columns = maximum length of the group observations
        final int MAXSIZE = 2500;
        // Row k holds the length distribution of totalLabels[k]. Rows are set by position, so
        // totalLabels must keep its order. Columns cover run lengths 0 to 2499.
        double[][] lengthsProbs = new double[totalLabels.length][MAXSIZE];

	// set the 1st value to 1.0 so that the uniform distr does not influence the others
	// NOT FOR BOX STATES
        for(int k=0;k<totalLabels.length; k++) {
	    // These box states get 1 at length 0 and 0 elsewhere. Every other row is filled by one of
	    // the loops below.
	    if(k==1|k==3|k==5|k==6|k==7|k==12|k==13|k==14|k==15|k==16|k==17|k==18|k==19|k==20|k==21|k==22|k==23|k==24|k==25|k==26)
		lengthsProbs[k][0] = 1 ;
        }

	// considers the other terms	
        for(int k=0;k<MAXSIZE;k++){
            // word n-ter
            lengthsProbs[0][k] =  1 - Probability.normal(3.0,12.0,k) ;
        }
        // word hydro
        for(int k=0;k<MAXSIZE;k++){
            // As with row 0, each row is 1 minus the normal CDF, with Colt's arguments in the
            // order mean, variance, x. This is the chance that a length exceeds k, e.g. mean 14
            // and variance 15 here.
            lengthsProbs[2][k] =  1 - Probability.normal(14.0,15.0,k) ;
        }
	// word anc
 	for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[27][k] =  1 - Probability.normal(18.0,10.0,k) ;
        }
	for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[4][k] =  1 - Probability.normal(2.0,6.0,k) ;
        }
	for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[8][k] =  1 - Probability.normal(150.0,100.0,k) ;
        }
	for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[9][k] =  1 - Probability.normal(150.0,100.0,k) ;
        }
	for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[10][k] =  1 - Probability.normal(60.0,20.0,k) ;
        }
	 for(int k=0;k<MAXSIZE;k++){
            lengthsProbs[11][k] =  1 - Probability.normal(18.0,20.0,k) ;
        }
	setLengthsProbas(lengthsProbs);

    }




    /////////////////////
    // Sequence parsers
    /////////////////////

    // finds the indexes of the sequences with the best scores
    private void retrieveBestSequencesIndexes() {

	// sort the list
	ListComparator comp = new ListComparator(1);
	// Sorts the [file index, ratio] pairs by ratio, highest first.
	Collections.sort(listScores, comp);

	// retrieve the best sequence indexes

	// if there are fewer scores in the list than numSavedSeqs, only these are saved
	numSavedSeqs = (numSavedSeqs > listScores.size() ? listScores.size() : numSavedSeqs);
	indexesOfSavedSeqs = new int[numSavedSeqs];

	for (int i = 0; i < numSavedSeqs; i++) {
	    // Element 0 is the file position stored in main.
	    indexesOfSavedSeqs[i] = ((Integer) ((ArrayList) listScores.get(i)).get(0)).intValue();
	}
    }

    // Normalising the a and B matrices ensures that matrices provide a proper
    // probability expression
    private void normaliseProbas() {

	// Normalise a
	double [][]matA = getModel().getA();
	// Each row is divided by its own sum so it adds to 1. A row summing to 0 becomes NaN.
	for (int i=0;i<matA.length;i++) {    
	    double sum = 0.0;
	    for (int j=0; j < matA[i].length ; j++){   
		sum = sum + matA[i][j];
	    }
	    for (int j=0; j < matA[i].length ; j++){
		matA[i][j] = matA[i][j]/sum;
	    }
	}
	// Normalise b
	double [][] matB = getModel().getB();
	for (int i=0;i<matB.length;i++) {    
	    double sum = 0.0;
	    for (int j=0; j < matB[i].length ; j++){   
		sum = sum + matB[i][j];
	    }
	    for (int j=0; j < matB[i].length ; j++){
		matB[i][j] = matB[i][j]/sum;
	    }
	} 
    }

    /**
     * Each line is tested for dog, rat, mouse, then human, and only the first match counts.
     * Matching lines are concatenated, so a sequence may span several lines. name and description
     * keep the values from the last human line.
     */
    public void readMultiAli(){

	// method that parses the multiple alignment from the buffered reader
	// every line corresponds to one sequence that is described as
	// ENSXXXXXXXXXXX   sequence_in_the_sequence


	// regular expressions to find the string describing the amino acids
	Regex dog = new Regex("(ENSCAFP\\d+)\\s+([-\\w]+)");
	Regex mouse = new Regex("(ENSMUSP\\d+)\\s+([-\\w]+)");
	Regex rat = new Regex("(ENSRNOP\\d+)\\s+([-\\w]+)");
        Regex human = new Regex("([\\w\\d-]+\\d)_([\\'\\=\\°\\^\\<\\>\\§\"\\\\~\\,\\#\\.\\;\\:\\+\\-\\[\\]\\}\\{\\&\\%\\)\\(\\/\\{\\d\\w-]+)\\s+([-\\w]+)");

	String humanSeq = "";
	String mouseSeq = "";
	String ratSeq = "";
	String dogSeq = "";

	ArrayList mulAliList = new ArrayList();
	
	try {
            String line = in.readLine();
            while (line != null) {
                    
		if (dog.search(line)) {
		    dogSeq+=dog.stringMatched(2);
		}	
		else if(rat.search(line)) {
		    ratSeq+=rat.stringMatched(2);
		}
		else if (mouse.search(line)) {
		    mouseSeq += mouse.stringMatched(2);
		}
		else if (human.search(line)) {
		    this.description = human.stringMatched(2);
		    humanSeq +=human.stringMatched(3);
		    this.name = human.stringMatched(1);
		}		
		line = in.readLine();
            }
	    
	    // sequence must be emptied here because humanCheckLetter appends every resolved human
	    // residue to it.
	    sequence="";
	    for (int i = 0; i < humanSeq.length() ; i++) {

		// test for a gap in the alignment
		ArrayList intermediateal = new ArrayList(0);

		// adds the amino acid to the alignment if it is resolved
		int humanaa = humanCheckLetter(humanSeq.substring(i,i+1));


		// Columns where the human residue is not one of the 20 letters are dropped entirely, so
		// multiAli and sequence stay the same length. The other species are read at the same
		// position i, so their strings must be at least as long as the human one.
		if(humanaa!=21) {
		    intermediateal.add(new Integer(humanaa));

		    // adds all the amino acids to the multiple alignment that are not a gap
		    int mouseaa = 21;
		    if (mouseSeq != "") {
			mouseaa = checkLetter(mouseSeq.substring(i,i+1));
			if (mouseaa != 21) {
			    intermediateal.add(new Integer(mouseaa));
			}
		    }

		    int dogaa = 21;
		    if (dogSeq != "") {
			dogaa = checkLetter(dogSeq.substring(i,i+1));
			if (dogaa != 21) {
			    intermediateal.add(new Integer(dogaa));
			}
		    }


		    int rataa = 21;
		    if (ratSeq != "") {
			rataa = checkLetter(ratSeq.substring(i,i+1));
			if (rataa != 21) {
			    intermediateal.add(new Integer(rataa));
			}
		    }

		    // add the column to the multi alignment
		    int[] values = new int[intermediateal.size()];
		    for (int j = 0; j<values.length; j++) {
			values[j] = ((Integer)intermediateal.get(j)).intValue();
		    }
		    mulAliList.add(values);
		}

	    }

	    // Counts only resolved human residues, not gaps.
	    lengthHuman = sequence.length() ;
	    
        } catch (IOException ex) {
            ex.printStackTrace();
	}

	multiAli = mulAliList ;
	
    }


    public int checkLetter(String letter){
	// 21 marks anything that is not one of the 20 uppercase letters, gaps included.
	int result = 21;

	for (int i=0; i<aminoAcids.length; i++){
	    if (aminoAcids[i].equals(letter)) { 
		result = i;
	    }
	}
	return result;
    }

    public int humanCheckLetter(String letter){
	int result = 21;

	for (int i=0; i<aminoAcids.length; i++){
	    if (aminoAcids[i].equals(letter)) { 
		// Unlike checkLetter, this also appends the resolved residue to sequence.
		sequence = sequence + aminoAcids[i];
		result = i;
	    }	
	}
	return result;
    }


}
