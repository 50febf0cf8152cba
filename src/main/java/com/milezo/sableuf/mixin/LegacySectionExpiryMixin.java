package com.milezo.sableuf.mixin;

import com.milezo.sableuf.SubLevelChunks;

import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Sable's {@code PhysicsChunkTicketManager.update} decides which chunk sections to keep
 * with a single {@code isChunkLoadedEnough} test, so sections over chunks outside the
 * simulation distance get removed. This widens that test to
 * {@link SubLevelChunks#keepSectionLoaded(ServerLevel, int, int)}.
 */
@Mixin(value = PhysicsChunkTicketManager.class)
public class LegacySectionExpiryMixin {

	/**
	 * Replaces the first loaded-enough test before the call to
	 * {@code handleChunkSectionRemoval}.
	 */
	@Redirect(
			method = "update",
			at = @At(value = "INVOKE",
			target = "Ldev/ryanhcode/sable/sublevel/system/ticket/PhysicsChunkTicketManager;isChunkLoadedEnough(Lnet/minecraft/server/level/ServerLevel;II)Z",
			ordinal = 0),
			slice = @Slice(to = @At(value = "INVOKE",
			target = "Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;handleChunkSectionRemoval(III)V"))
	)
	private boolean sableuf$keepSectionsForLoadedChunks(final ServerLevel level, final int x, final int z) {
		// With ordinal 0 and the slice ending at handleChunkSectionRemoval, only the first
		// isChunkLoadedEnough call before that removal is replaced. Later calls in update keep
		// Sable's test. The parameters and return type must match isChunkLoadedEnough exactly for
		// this static-call redirect.
		return SubLevelChunks.keepSectionLoaded(level, x, z);
	}
}
