package com.milezo.sableuf.mixin;

import com.milezo.sableuf.SubLevelChunks;

import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Sable 2.0's implementation of the chunk section expiry pass
 * ({@code PhysicsChunkTicketManager.expirePhysicsChunkTickets}).
 *
 * Replaces the {@code isChunkLoadedEnough} check used there, so whether a physics-side chunk
 * section is kept is decided by {@code SubLevelChunks.keepSectionLoaded} instead.
 */
@Mixin(PhysicsChunkTicketManager.class)
public class SectionExpiryMixin {
    /**
     * Every isChunkLoadedEnough call inside expirePhysicsChunkTickets is replaced. The handler's
     * parameters must match that target descriptor, or the injection fails to apply.
     */
    @Redirect(method = "expirePhysicsChunkTickets",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/system/ticket/PhysicsChunkTicketManager;" +
                            "isChunkLoadedEnough(Lnet/minecraft/server/level/ServerLevel;II)Z")
    )
    private boolean sableuf$keepSectionsForLoadedChunks(ServerLevel level, int chunkX, int chunkZ) {
        return SubLevelChunks.keepSectionLoaded(level, chunkX, chunkZ);
    }

}
