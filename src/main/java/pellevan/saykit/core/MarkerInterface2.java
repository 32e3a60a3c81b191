package pellevan.saykit.core;

public interface MarkerInterface2 {
}
