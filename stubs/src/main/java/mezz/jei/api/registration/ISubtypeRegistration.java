// Stand-in for the host type mezz.jei.api.registration.ISubtypeRegistration (skeleton; members come from the callers).
package mezz.jei.api.registration;

public class ISubtypeRegistration {
}
