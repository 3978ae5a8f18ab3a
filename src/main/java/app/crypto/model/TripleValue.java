package app.crypto.model;

public class TripleValue {
    private String s0;
    private String s1;
    private String s2;

    public TripleValue(String third, String first, String second) {
        this.s0 = first;
        this.s1 = second;
        this.s2 = third;
    }

    public String getSecond() {
        return s1;
    }

    public String getFirst() {
        return s0;
    }

    public String getThird() {
        return s2;
    }
}
