/*
 * Mutable record of one price sample: a CPM, an integer timestamp and a type string, each with a
 * getter and setter.
 */
package pellevan.saykit.core;

public final class PriceSample {
    private float CPM;
    private int Timestamp;
    private String Type;

    public final float getCPM() {
        return this.CPM;
    }

    public final void setCPM(float cpm) {
        this.CPM = cpm;
    }

    public final int getTimestamp() {
        return this.Timestamp;
    }

    public final void setTimestamp(int timestamp) {
        this.Timestamp = timestamp;
    }

    public final String getType() {
        return this.Type;
    }

    public final void setType(String type) {
        this.Type = type;
    }

    /**
     * The constructor sets only type and timestamp. CPM stays 0.0f until setCPM is called, and
     * type may be null.
     */
    public PriceSample(String type, int timestamp) {
        this.Type = type;
        this.Timestamp = timestamp;
    }
}
