package com.ixnovik.immersiveloot.adapter.refurbished.client;

/**
 * Marker interface implemented by the screen-swap mixin on container screens.
 */
public interface NativeScreenSwapSupport {
}
