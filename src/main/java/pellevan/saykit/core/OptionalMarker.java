package pellevan.saykit.core;

public interface OptionalMarker {
}
