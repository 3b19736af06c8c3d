// Stand-in for Minecraft's net.minecraft.world.InteractionResult: only the members this project calls.
package net.minecraft.world;

/** What came of using something. */
public interface InteractionResult {
    InteractionResult SUCCESS = new Named("success");
    InteractionResult FAIL = new Named("fail");
    InteractionResult PASS = new Named("pass");

    /** One of the plain results. */
    record Named(String name) implements InteractionResult {
    }
}
