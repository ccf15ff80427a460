// Stand-in for the host type net.neoforged.neoforge.transfer.fluid.BucketResourceHandler (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.fluid;

public class BucketResourceHandler {
}
