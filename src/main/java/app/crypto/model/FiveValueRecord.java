package app.crypto.model;

public class FiveValueRecord {
    private String s0;
    private String s1;
    private String s2;
    private String s3;
    private String s4;

    public FiveValueRecord(String first, String second, String third, String fourth, String fifth) {
        this.s0 = first;
        this.s1 = second;
        this.s2 = third;
        this.s3 = fourth;
        this.s4 = fifth;
    }

    public String getFirst() {
        return s0;
    }

    public String getFourth() {
        return s3;
    }

    public String getFifth() {
        return s4;
    }

    public String getThird() {
        return s2;
    }

    public String getSecond() {
        return s1;
    }
}
