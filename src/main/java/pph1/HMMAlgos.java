package pph1;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;

/**
   Algorithms of the HMM, in the notation of Rabiner :
   lambda the model, O the observations, qstar the best state sequence
   and gamma the probabilities of the states given O and lambda.
   <p>
   An observation is a column of the multiple alignment : the human amino acid
   then those of the orthologues that are not a gap. The probability of a column
   in state j is the product of B[j][r] over the amino acids r of the column.
*/

public class HMMAlgos {

    // the model
    public Model lambda ;

    // number of columns of the alignment
    public int T ;

    // observations, one int[] per column
    public ArrayList obSeq ;

    // best state sequence found by the Viterbi algorithm
    public int[] qstar ;

    // gamma[t][i] probability of state i at column t
    public double[][] gamma ;


    public HMMAlgos() {
    }

    public HMMAlgos(Model lambda, int T) {
	// T is the number of columns that the algorithms read, so obSeq must hold at least T int[]
	// columns.
	this.lambda = lambda ;
	this.T = T ;
    }

    public void setObSeq(ArrayList obSeq) {
	// The list is kept as given, not copied; later changes to it reach the next run.
	this.obSeq = obSeq ;
    }

    // Viterbi algorithm in log space
    // fills qstar and returns the log of the probability of the best path
    public double viterbiAlgorithm() {

	MyLogFunc log = new MyLogFunc();
	// Working in logs turns the products along a path and over a column into sums, so long
	// alignments do not underflow to 0.
	DoubleMatrix2D logA = new DenseDoubleMatrix2D(lambda.getA()).assign(log);
	DoubleMatrix2D logB = new DenseDoubleMatrix2D(lambda.getB()).assign(log);
	double[] pi = lambda.getPi();
	int N = pi.length ;

	double[][] delta = new double[T][N];
	int[][] psi = new int[T][N];

	for (int t=0;t<T;t++) {
	    int[] column = (int[]) obSeq.get(t);
	    for (int j=0;j<N;j++) {
		// best predecessor of state j
		double best = log.apply(pi[j]);
		// At t=0 there is no predecessor, so best keeps log pi[j]; psi[0] stays 0 and backtracking
		// never reads it.
		if (t>0) {
		    best = Double.NEGATIVE_INFINITY;
		    for (int i=0;i<N;i++) {
			double value = delta[t-1][i] + logA.getQuick(i,j);
			// The strict > keeps the lowest predecessor on ties. If every value is -infinity,
			// psi[t][j] stays 0.
			if (value > best) {
			    best = value;
			    psi[t][j] = i;
			}
		    }
		}
		// Every residue of the column, human and orthologue, adds its log emission, so a column of
		// k residues counts k times.
		for (int r=0;r<column.length;r++)
		    best = best + logB.getQuick(j,column[r]);
		delta[t][j] = best;
	    }
	}

	// termination and backtracking
	qstar = new int[T];
	// T must be at least 1, or delta[T-1] throws. Ties keep the lowest state, as qstar[T-1] starts
	// at 0.
	for (int i=1;i<N;i++)
	    if (delta[T-1][i] > delta[T-1][qstar[T-1]])
		qstar[T-1] = i;
	// This has to run from the end, since each state is read from psi of the next column.
	for (int t=T-2;t>=0;t--)
	    qstar[t] = psi[t+1][qstar[t+1]];

	return delta[T-1][qstar[T-1]];
    }

    // forward and backward passes, scaled at each column
    // fills gamma and returns the log of P(O | lambda)
    public double forwardBackwardAlgo() {

	double[] pi = lambda.getPi();
	double[][] a = lambda.getA();
	double[][] b = lambda.getB();
	int N = pi.length ;

	// probabilities of the columns in each state
	double[][] probCol = new double[T][N];
	// Columns with more residues give smaller products; the scaling below keeps alpha from
	// underflowing.
	for (int t=0;t<T;t++) {
	    int[] column = (int[]) obSeq.get(t);
	    for (int j=0;j<N;j++) {
		probCol[t][j] = 1.0;
		for (int r=0;r<column.length;r++)
		    probCol[t][j] = probCol[t][j] * b[j][column[r]];
	    }
	}

	// forward pass, alpha[t] scaled by scale[t] to sum to 1
	double[][] alpha = new double[T][N];
	double[] scale = new double[T];
	double logProb = 0.0;
	for (int t=0;t<T;t++) {
	    for (int j=0;j<N;j++) {
		double sum = pi[j];
		if (t>0) {
		    sum = 0.0;
		    for (int i=0;i<N;i++)
			sum = sum + alpha[t-1][i]*a[i][j];
		}
		alpha[t][j] = sum * probCol[t][j];
		// scale[t] is the unscaled sum of alpha[t]. Some state must give the column a nonzero
		// probability, or the division below gives NaN.
		scale[t] = scale[t] + alpha[t][j];
	    }
	    for (int j=0;j<N;j++)
		alpha[t][j] = alpha[t][j]/scale[t];
	    // The product of the scales is P(O | lambda), so its log is the sum of their logs; in the
	    // test, log(0.1212).
	    logProb = logProb + Math.log(scale[t]);
	}

	// backward pass with the same scales
	double[][] beta = new double[T][N];
	for (int i=0;i<N;i++)
	    beta[T-1][i] = 1.0;
	for (int t=T-2;t>=0;t--)
	    for (int i=0;i<N;i++) {
		for (int j=0;j<N;j++)
		    beta[t][i] = beta[t][i] + a[i][j]*probCol[t+1][j]*beta[t+1][j];
		// Dividing by the same scales as alpha makes alpha[t][i]*beta[t][i] equal alpha*beta / P(O
		// | lambda).
		beta[t][i] = beta[t][i]/scale[t+1];
	    }

	// gamma[t][i] is proportional to alpha[t][i]*beta[t][i]
	gamma = new double[T][N];
	for (int t=0;t<T;t++) {
	    // In exact arithmetic this sum is 1. Dividing by it anyway makes each gamma row sum to 1
	    // despite rounding.
	    double sum = 0.0;
	    for (int i=0;i<N;i++)
		sum = sum + alpha[t][i]*beta[t][i];
	    for (int i=0;i<N;i++)
		gamma[t][i] = alpha[t][i]*beta[t][i]/sum;
	}

	return logProb;
    }
}
