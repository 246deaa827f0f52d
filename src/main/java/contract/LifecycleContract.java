package contract;

/**
 * Marker type that androidx.lifecycle.h_2 implements; it declares no members.
 */
public interface LifecycleContract {
}
