/*
 * Holds three strings fixed at construction.
 */
package app.crypto.model;

public class TripleValue {
    private String first;
    private String second;
    private String third;

    /**
     * Parameters come third first, so new TripleValue("a", "b", "c") gives getThird "a", getFirst
     * "b" and getSecond "c".
     */
    public TripleValue(String third, String first, String second) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public String getThird() {
        return third;
    }
}
