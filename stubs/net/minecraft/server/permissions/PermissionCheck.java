// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionCheck: only the members this project calls.
package net.minecraft.server.permissions;

/** A required permission: the least operator level that passes. */
public record PermissionCheck(int level) {
    public boolean check(int granted) {
        return granted >= level;
    }
}
