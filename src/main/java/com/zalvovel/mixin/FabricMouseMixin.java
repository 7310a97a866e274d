/*
 * Lets the notification poller intercept every mouse button event before vanilla handling, and
 * cancels the event when the poller reports that it consumed it.
 */
package com.zalvovel.mixin;

import com.zalvovel.client.NotificationPoller;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Global mouse-press hook; cancels the press when the notification poller consumes it. */
@Mixin(MouseHandler.class)
public abstract class FabricMouseMixin {
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void feed$onPress(long window, MouseButtonInfo input, int action, CallbackInfo ci) {
        // A true return cancels the rest of onButton, so the game never sees that press or
        // release.
        if (NotificationPoller.onMouseClick(input.button(), action)) ci.cancel();
    }
}
