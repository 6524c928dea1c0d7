package app.model;

/**
 * The constructor does not check that current lies within min..max.
 */
public class Range {

    private String label;
    private int min;
    private int max;
    private int current;

    public Range(String label,int min,int max,int current){
        this.label = label;
        this.min = min;
        this.max = max;
        this.current = current;
    }

    public int getCurrent() {
        return current;
    }

    public int getMax() {
        return max;
    }

    public String getLabel() {
        return label;
    }

    public int getMin() {
        return min;
    }
}
