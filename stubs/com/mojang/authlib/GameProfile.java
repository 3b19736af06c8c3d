// Stand-in for Mojang's authlib com.mojang.authlib.GameProfile: only the members this project calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
