package pph1;

import cern.colt.function.DoubleFunction;

/**
   Class used to compute the logarithm of a number
   this value is set to be = -10^(15) if the number is not positive
 */


public class MyLogFunc implements DoubleFunction {


    public double apply(double x) {
	// Non-positive input gives -1e15 instead of Math.log's -Infinity or NaN.
	double result = -1000000000000000.0;
	if(x>0)
	    result = Math.log(x);     
	return result;
    }
}
