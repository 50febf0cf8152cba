package com.milezo.sableuf.mixin;

import com.milezo.sableuf.SubLevelAnchor;
import com.milezo.sableuf.SubLevelHold;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@link ServerSubLevel} somewhere to keep a {@link SubLevelAnchor}'s state,
 * without allocating anything until a hold is actually set.
 */
@Mixin(ServerSubLevel.class)
public class ServerSubLevelAnchorMixin implements SubLevelAnchor {
    @Unique
    private SubLevelHold sableuf$holdState;

    @Override
    public SubLevelHold sableuf$hold() {
        return sableuf$holdState;
    }

    /**
     * Passing null clears the hold.
     */
    @Override
    public void sableuf$setHold(SubLevelHold hold) {
        this.sableuf$holdState = hold;
    }

}
