/*
 * Holds five strings that the constructor sets once, in the order its parameters name them; they
 * are read back only through getters.
 */
package app.crypto.model;

public class FiveValueRecord {
    /**
     * No setters exist, so the fields keep their constructor values, and nulls are stored as
     * given.
     */
    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;

    public FiveValueRecord(String first, String second, String third, String fourth, String fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    public String getFirst() {
        return first;
    }

    public String getFourth() {
        return fourth;
    }

    public String getFifth() {
        return fifth;
    }

    public String getThird() {
        return third;
    }

    public String getSecond() {
        return second;
    }
}
