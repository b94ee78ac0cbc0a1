package com.brilabex.aura.receivers.eco;

/**
 * Eco-driving data the navi service hands to the engine as it is.
 */
public class EcoDriving {
}
