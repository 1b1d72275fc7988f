package WelroRel;

import java.util.Vector;

//--------------------------------------------------------------------------------------------------
// public class QuickSort
//
//--------------------------------------------------------------------------------------------------

public class QuickSort {

	//----------------------------------------------------------------------------------------------
	// static public void Sort (Vector vSortData)
	//
	//..............................................................................................
    
        static public void Sort(Vector vSortData) {
            // An empty vector gives right = -1 and nothing happens. Every element must be a
            // String.
            Sort(vSortData, 0, vSortData.size() - 1);
        }

	//----------------------------------------------------------------------------------------------
	// static public void Sort (Vector vSortData, int left, int right)
	//	Performs a recursive quick sort on a vector of strings
	//..............................................................................................
    
        static public void Sort(Vector vSortData, int left, int right) {
            // Ranges of fewer than two elements are already in order.
            if (right > left) {
                int i = Partition(vSortData, left, right);
                Sort(vSortData, left, i - 1);
                Sort(vSortData, i + 1, right);
            }
        }

	//----------------------------------------------------------------------------------------------
	// protected static int Compare (String s1, String s2)
	//..............................................................................................
    
        protected static int Compare(String s1, String s2) {
            // Case-sensitive UTF-16 code-unit order, so "Z" sorts before "a".
            return s1.compareTo(s2);
        }

	//----------------------------------------------------------------------------------------------
	// static protected int Partition (Vector vSortData, int left, int right)
	//..............................................................................................
    
        static protected int Partition(Vector vSortData, int left, int right) {
            // The last element is the pivot, so already sorted input takes quadratic time and
            // recursion as deep as the vector.
            String sPivot = (String) vSortData.elementAt(right);
            int i = left - 1;
            int j = right;
            while (true) {
                // Stops at the first element not below the pivot. The pivot itself at right always
                // stops it.
                while (Compare(sPivot, (String) vSortData.elementAt(++i)) > 0 && i != right) {
                }
                // Stops at the first element not above the pivot, or at left.
                while (Compare(sPivot, (String) vSortData.elementAt(--j)) < 0 && j != left) {
                }
                if (i >= j) {
                    break;
                }
                Swap(vSortData, i, j);
            }
            // Puts the pivot at its final index i. Everything before it is no greater and
            // everything after it is no smaller.
            Swap(vSortData, i, right);
            return i;
        }

	//----------------------------------------------------------------------------------------------
	// static protected void Swap (Vector vSortData, int i, int j)
	//..............................................................................................
    
        static protected void Swap(Vector vSortData, int i, int j) {
            Object c = vSortData.elementAt(i);
            vSortData.setElementAt(vSortData.elementAt(j), i);
            vSortData.setElementAt(c, j);
        }
}
