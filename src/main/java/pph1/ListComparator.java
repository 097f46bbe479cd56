package pph1;

import java.util.ArrayList;
import java.util.Comparator;

/**
   used to reorder the score computed by the HMM so as to save the best sequences
   and their description
   
   warning : the higher the score is, the better it is !!!!
*/

public class ListComparator implements Comparator {

    // index of element to compare
    public int index ;

    // constructor
    public ListComparator(int i) {
	index = i ;
    }

    // compares one elem of the lists
    public int compare(Object o1, Object o2) {
	int result = 0 ;
	ArrayList list1 = (ArrayList) o1 ;
	ArrayList list2 = (ArrayList) o2 ;
	// Elements must be ArrayLists with a Double at index. The larger value sorts first, so a sort
	// gives descending order. Equal values and NaN give 0.
	double value1 = ((Double) list1.get(index)).doubleValue() ;
	double value2 = ((Double) list2.get(index)).doubleValue() ;
	if(value1>value2)
	    result = -1 ;
	else if(value1<value2)
	    result = 1 ;
	else result = 0 ;

	return result ;
    }
}
