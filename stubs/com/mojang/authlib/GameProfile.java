// Stand-in for authlib's GameProfile, not the library's code.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String getName) {
}
