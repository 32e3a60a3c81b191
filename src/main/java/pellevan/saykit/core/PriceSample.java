package pellevan.saykit.core;

public final class PriceSample {
    private float CPM;
    private int Timestamp;
    private String Type;

    public final float getCPM() {
        return this.CPM;
    }

    public final void setCPM(float f) {
        this.CPM = f;
    }

    public final int getTimestamp() {
        return this.Timestamp;
    }

    public final void setTimestamp(int i) {
        this.Timestamp = i;
    }

    public final String getType() {
        return this.Type;
    }

    public final void setType(String str) {
        this.Type = str;
    }

    /**
     * CPM is not set here and stays 0.0 until setCPM is called.
     */
    public PriceSample(String str, int i) {
        this.Type = str;
        this.Timestamp = i;
    }
}
