// Stand-in for the host type net.neoforged.neoforge.client.model.SeparateTransformsModel (skeleton; members come from the callers).
package net.neoforged.neoforge.client.model;

public class SeparateTransformsModel {
}
