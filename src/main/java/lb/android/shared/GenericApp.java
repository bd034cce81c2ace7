package lb.android.shared;

/**
 * Base of the apps' application-wide state classes.
 */
public class GenericApp {
}
