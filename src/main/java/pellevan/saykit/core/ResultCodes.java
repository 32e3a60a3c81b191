/*
 * isSuccess treats only code 1 as success, and every other value, 0 included, counts as failure.
 */
package pellevan.saykit.core;

public abstract class ResultCodes {

    public static final boolean isSuccess(int code) {
        return code == 1;
    }
}
