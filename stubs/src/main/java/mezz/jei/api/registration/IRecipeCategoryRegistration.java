// Stand-in for the host type mezz.jei.api.registration.IRecipeCategoryRegistration (skeleton; members come from the callers).
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
