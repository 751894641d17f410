/*
 * A mutable int counter that can optionally hold an object, used so that counted items can be
 * sorted. Of the Number conversions, only intValue is supported; the others throw
 * UnsupportedOperationException.
 */
package ch.galvovel.logpsychoanalyst;

/**
 * Integer counter class useful for sorting data.
 */ 
public class IntegerCounter extends Number implements Comparable {

    private static final long serialVersionUID = 1L;
    public int i = 0;
    public Object object = null;
    
    public IntegerCounter() {
    }
    
    public IntegerCounter(Object obj) {
        this.object = obj;
    }
    
    public IntegerCounter(int i) {
	this.i = i;
    }
    
    public void inc() {
	i++;
    }
    
    public void inc(int n) {
	i += n;
    }

    public byte byteValue() {
	throw new java.lang.UnsupportedOperationException(); 
    }
    
    public double doubleValue() {
	throw new java.lang.UnsupportedOperationException(); 
    }    
    
    public float floatValue() {
	throw new java.lang.UnsupportedOperationException(); 
    }    
    
    public int intValue() {
	return i; 
    }    
    
    public long longValue() {
	throw new java.lang.UnsupportedOperationException(); 
    }
    
    public short shortValue() {
	throw new java.lang.UnsupportedOperationException(); 
    }
    
    /**
     * Returns other minus this, so larger counts sort first. For example, this.i=3 against c.i=5
     * gives 2, which places this after c. An object of another class compares as -1.
     */
    public int compareTo(Object o) {
    	if ( o.getClass() != this.getClass() ) return -1;
    	IntegerCounter c = (IntegerCounter)o;
    	return c.i - i;
    }
    
    public String toString() {
    	return new StringBuffer().append(i).toString();
    }
}
